/*
 * The app's native storage and networking core behind ru.alrenex.Core. command runs one command
 * and answers JSON (a failure is {"failure": text}); length and block serve the playing stream by
 * epoch. The account token and settings live in the music folder, encrypted with AES-256-GCM under
 * the key that init receives, and so does each saved track's audio (tracks/ID.bin). Sign-in is by
 * device code against the sign-in service, whose address comes from ALRENEX_SIGNIN (the music
 * service's from ALRENEX_MUSIC, the release service's from ALRENEX_RELEASE). The playing list
 * holds the tracks of a station or of a chosen list with the current one at index at; each change
 * of the current track raises the epoch, and the audio of that epoch (and of the prefetched next
 * one) is a stream that length and block serve while it downloads. Network calls release the
 * state's lock, so the callers check the epoch afterwards.
 */
#include <jni.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <nlohmann/json.hpp>
#include <cstdlib>
#include <algorithm>
#include <atomic>
#include <chrono>
#include <ctime>
#include <fstream>
#include <map>
#include <memory>
#include <random>
#include <mutex>
#include <stdexcept>
#include <string>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <thread>
#include <unistd.h>
#include <vector>

using json = nlohmann::json;

namespace {
struct Failure : std::runtime_error { using std::runtime_error::runtime_error; };

std::mutex guard; thread_local std::unique_lock<std::mutex>* held = nullptr;
/** Lets other commands run while this one waits on the network. */
struct Unlocked { Unlocked() { if (held) held->unlock(); } ~Unlocked() { if (held) held->lock(); } };
std::string folder; std::vector<unsigned char> key;
/** What a new music folder holds: no account, 192 kbit/s, no auto-saving, nothing saved or pending. */
json fresh() { return {{"token", ""}, {"quality", 192}, {"auto", false}, {"saved", json::array()}, {"pending", json::array()}, {"liked", json::array()}}; }
json saved = fresh();
json login; // the pending device sign-in: device, code, expires, interval, approved
std::atomic<long long> epoch{0}; bool opened = false;
/** One track's audio as it arrives: total is -3 until known, -2 when unavailable, -1 when unbounded. */
struct Stream { long long id; std::string data; long long total = -3; bool done = false, loading = false, dropped = false; };
std::mutex flow; std::map<long long, std::shared_ptr<Stream>> streams; // by epoch, guarded by flow
json list = json::array(), daily = json::array(), favorites = json::array(), results = json::array(); size_t at = 0; int likeCount = 0; long long batch = 0;
std::string station, source; bool offline = false, day = false, saving = false, played = false;

std::string address(const char* name, const char* real) { const char* set = std::getenv(name); return set && *set ? set : real; }
std::string signin() { return address("ALRENEX_SIGNIN", "https://oauth.yandex.ru"); }
std::string music() { return address("ALRENEX_MUSIC", "https://api.music.yandex.net"); }
std::string release() { return address("ALRENEX_RELEASE", "https://alrenex.ru/release"); }

struct Sink { CURL* curl; std::string* reply; Stream* stream; };
/** A successful answer goes into the stream when one is given, as it arrives; a dropped stream ends the transfer. */
size_t collect(char* data, size_t size, size_t count, void* out) {
    Sink* sink = static_cast<Sink*>(out); long status = 0; curl_easy_getinfo(sink->curl, CURLINFO_RESPONSE_CODE, &status);
    if (!sink->stream || status != 200) { sink->reply->append(data, size * count); return size * count; }
    std::lock_guard<std::mutex> lock(flow); if (sink->stream->dropped) return 0;
    if (sink->stream->total == -3) { curl_off_t length = -1; curl_easy_getinfo(sink->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &length); sink->stream->total = length >= 0 ? length : -1; }
    sink->stream->data.append(data, size * count); return size * count;
}
/** One HTTP exchange, without the state's lock; the status code is returned, or -1 when the server does not answer. */
long exchange(const std::string& url, const std::string* body, std::string& reply, const std::string& token = "", Stream* stream = nullptr) {
    Unlocked unlocked;
    CURL* curl = curl_easy_init(); if (!curl) return -1; curl_slist* headers = nullptr;
    if (!token.empty()) headers = curl_slist_append(headers, ("Authorization: Bearer " + token).c_str());
    if (body) { headers = curl_slist_append(headers, "Content-Type: application/json"); curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body->c_str()); }
    curl_easy_setopt(curl, CURLOPT_URL, url.c_str()); curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers); curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect); Sink sink{curl, &reply, stream}; curl_easy_setopt(curl, CURLOPT_WRITEDATA, &sink);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 5L); curl_easy_setopt(curl, CURLOPT_LOW_SPEED_LIMIT, 1L); curl_easy_setopt(curl, CURLOPT_LOW_SPEED_TIME, 30L); curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
    long status = -1; if (curl_easy_perform(curl) == CURLE_OK) curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    curl_slist_free_all(headers); curl_easy_cleanup(curl); return status;
}
json parsed(const std::string& text) { json value = json::parse(text, nullptr, false); return value.is_discarded() ? json::object() : value; }

std::vector<unsigned char> seal(const std::string& plain) {
    std::vector<unsigned char> out(12 + plain.size() + 16); RAND_bytes(out.data(), 12); int length = 0;
    EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new(); EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), nullptr, key.data(), out.data());
    EVP_EncryptUpdate(ctx, out.data() + 12, &length, reinterpret_cast<const unsigned char*>(plain.data()), (int) plain.size()); EVP_EncryptFinal_ex(ctx, out.data() + 12 + length, &length);
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, out.data() + out.size() - 16); EVP_CIPHER_CTX_free(ctx); return out;
}
bool unseal(const std::vector<unsigned char>& sealed, std::string& plain) {
    if (sealed.size() < 28) return false; plain.assign(sealed.size() - 28, '\0'); int length = 0, done = 0;
    EVP_CIPHER_CTX* ctx = EVP_CIPHER_CTX_new(); EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), nullptr, key.data(), sealed.data());
    EVP_DecryptUpdate(ctx, reinterpret_cast<unsigned char*>(&plain[0]), &length, sealed.data() + 12, (int) plain.size());
    EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, const_cast<unsigned char*>(sealed.data() + sealed.size() - 16)); done = EVP_DecryptFinal_ex(ctx, nullptr, &length); EVP_CIPHER_CTX_free(ctx); return done == 1;
}
/** Encrypts the bytes into path through path.new, so a failed write leaves the old file whole. */
void writeSealed(const std::string& path, const std::string& plain) {
    std::vector<unsigned char> sealed = seal(plain); std::ofstream out(path + ".new", std::ios::binary); out.write(reinterpret_cast<const char*>(sealed.data()), sealed.size()); out.close();
    if (!out || std::rename((path + ".new").c_str(), path.c_str()) != 0) throw Failure("Недостаточно памяти на магнитоле");
}
void store() { writeSealed(folder + "/state.bin", saved.dump()); }
bool logged() { return !saved["token"].get<std::string>().empty(); }

json current() { return at < list.size() ? list[at] : json(nullptr); }
long long currentId() { return at < list.size() ? list[at]["id"].get<long long>() : 0; }
bool has(const json& ids, long long id) { for (const json& item : ids) if ((item.is_object() ? item["id"] : item) == id) return true; return false; }
std::string trackPath(long long id) { return folder + "/tracks/" + std::to_string(id) + ".bin"; }
/** Full at 80% of the storage: the filesystem of the music folder, or the bytes that ALRENEX_STORAGE gives for saved tracks. */
bool full() {
    if (const char* size = std::getenv("ALRENEX_STORAGE")) { long long used = 0; for (const json& item : saved["saved"]) used += item.value("bytes", 0LL); return used >= std::atoll(size) * 0.8; }
    struct statvfs disk; return statvfs(folder.c_str(), &disk) == 0 && disk.f_blocks > 0 && (disk.f_blocks - disk.f_bavail) >= disk.f_blocks * 0.8;
}
bool readSaved(long long id, std::string& audio) {
    std::ifstream in(trackPath(id), std::ios::binary); if (!in) return false;
    std::vector<unsigned char> sealed((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>()); return unseal(sealed, audio);
}
void refuseWhenFull() { if (full()) throw Failure("Память магнитолы заполнена на 80%. Удалите скачанные треки"); }
/** Saves a track's audio, at the chosen quality, encrypted in the music folder and lists it. */
void keep(const json& track, const std::string& audio) {
    if (has(saved["saved"], track["id"])) return; refuseWhenFull();
    mkdir((folder + "/tracks").c_str(), 0700); writeSealed(trackPath(track["id"]), audio);
    saved["saved"].push_back({{"id", track["id"]}, {"title", track["title"]}, {"artist", track["artist"]}, {"duration", track["duration"]}, {"rate", saved["quality"]}, {"bytes", audio.size()}}); store();
}
std::shared_ptr<Stream> stream(long long of) { std::lock_guard<std::mutex> lock(flow); auto found = streams.find(of); return found == streams.end() ? nullptr : found->second; }
bool complete(long long of) { auto audio = stream(of); std::lock_guard<std::mutex> lock(flow); return audio && audio->done; }
/** The stream of that epoch for the track: kept if it already holds it, else new, read from the saved file when there is one. */
void open(long long of, long long id) {
    std::lock_guard<std::mutex> lock(flow); auto& audio = streams[of]; if (audio && audio->id == id && audio->total != -2) return;
    if (audio) audio->dropped = true; audio = std::make_shared<Stream>(); audio->id = id; if (readSaved(id, audio->data)) { audio->total = audio->data.size(); audio->done = true; }
}
/** A new epoch: the streams of older ones stop. */
void advance() { std::lock_guard<std::mutex> lock(flow); epoch++; for (auto it = streams.begin(); it != streams.end(); ) if (it->first < epoch) { it->second->dropped = true; it = streams.erase(it); } else ++it; }
/** The current track changed: a new epoch with its stream. */
void land() { advance(); saving = played = false; if (at < list.size()) open(epoch, currentId()); }
/** Nothing plays: the playing list and its station end. */
void stopPlaying() { list = json::array(); at = 0; station = source = ""; offline = day = false; advance(); }
void cancelled(long long s) { if (s != epoch) throw Failure("отменено"); }

json state() {
    json track = current(); long long id = currentId(); if (track.is_object()) track["rate"] = track.value("rate", 0) ? track["rate"] : saved["quality"];
    return {{"epoch", epoch.load()}, {"logged", logged()}, {"track", track}, {"station", station.empty() ? json(nullptr) : json(station)}, {"source", source}, {"offline", offline}, {"day", day}, {"ready", id && complete(epoch)},
        {"stored", id && has(saved["saved"], id)}, {"saving", saving}, {"liked", id && has(saved["liked"], id)}, {"saved", saved["saved"]}, {"daily", daily}, {"favorites", favorites}, {"likeCount", likeCount},
        {"results", results}, {"quality", saved["quality"]}, {"auto", saved["auto"]}, {"full", full()}, {"pending", saved["pending"].size()}, {"batch", batch}};
}
json pendingLogin() { return {{"code", login["code"]}, {"expires", login["expires"]}, {"interval", login["interval"]}, {"approved", login["approved"]}}; }

json init(const std::string& argument) {
    size_t cut = argument.find('\n'); if (cut == std::string::npos) throw Failure("Не удалось открыть хранилище магнитолы");
    std::string path = argument.substr(0, cut), encoded = argument.substr(cut + 1); std::vector<unsigned char> decoded(encoded.size());
    int size = EVP_DecodeBlock(decoded.data(), reinterpret_cast<const unsigned char*>(encoded.data()), (int) encoded.size()); if (size < 32) throw Failure("Не удалось открыть хранилище магнитолы");
    for (size_t at = 0; (at = path.find('/', at + 1)) != std::string::npos; ) mkdir(path.substr(0, at).c_str(), 0700); mkdir(path.c_str(), 0700);
    if (path != folder) login = nullptr; daily = favorites = results = json::array(); likeCount = 0; key.assign(decoded.begin(), decoded.begin() + 32); folder = path; opened = false;
    std::ifstream in(folder + "/state.bin", std::ios::binary);
    if (in) { std::vector<unsigned char> sealed((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>()); std::string plain;
        if (!unseal(sealed, plain)) throw Failure("Хранилище магнитолы не читается этим ключом"); json read = parsed(plain); if (!read.is_object()) throw Failure("Хранилище магнитолы повреждено"); saved = fresh(); saved.update(read); }
    else { saved = fresh(); store(); }
    opened = true; stopPlaying(); json answer = state(); if (!login.is_null() && !logged()) answer["login"] = pendingLogin(); return answer;
}

json startLogin() {
    if (logged()) return state(); std::string reply, body = json{{"client", "alrenex"}}.dump();
    long status = exchange(signin() + "/device/code", &body, reply); if (status < 0) throw Failure("Нет ответа от сервера входа. Проверьте сеть");
    json code = parsed(reply); if (status != 200 || !code.contains("user_code")) throw Failure("Сервер входа не выдал код");
    login = {{"device", code.value("device_code", "")}, {"code", code["user_code"]}, {"expires", (long long) std::time(nullptr) + code.value("expires_in", 300)}, {"interval", code.value("interval", 5)}, {"approved", false}};
    return pendingLogin();
}
json poll() {
    if (login.is_null()) throw Failure("Начните вход заново");
    std::string reply, body = json{{"device_code", login["device"]}}.dump(); long status = exchange(signin() + "/device/token", &body, reply);
    if (status < 0) return {{"waiting", true}, {"retry", true}, {"approved", login["approved"]}, {"interval", login["interval"]}};
    json answer = parsed(reply); std::string error = answer.value("error", "");
    if (status == 200 && answer.contains("access_token")) { saved["token"] = answer["access_token"]; login = nullptr; store(); advance(); return state(); }
    if (error == "authorization_pending" || error == "slow_down") { login["approved"] = answer.value("approved", false); if (error == "slow_down") login["interval"] = login["interval"].get<int>() + 5;
        return {{"waiting", true}, {"retry", false}, {"approved", login["approved"]}, {"interval", login["interval"]}}; }
    login = nullptr; if (error == "expired_token") throw Failure("Код входа истёк. Начните вход заново");
    throw Failure("Вход отклонён. Начните вход заново");
}

/** A call to the music service with the account's token; a failed one throws the text that the app shows. */
std::string ask(const std::string& path, const std::string* body = nullptr, Stream* into = nullptr) {
    std::string reply, token = saved["token"]; long status = exchange(music() + path, body, reply, token, into);
    if (status < 0) throw Failure("Нет ответа от музыкального сервиса. Проверьте сеть"); if (status == 401) throw Failure("Требуется вход в аккаунт");
    if (status == 404) throw Failure("Трек недоступен для прослушивания"); if (status != 200) throw Failure("Музыкальный сервис ответил ошибкой " + std::to_string(status)); return reply;
}
std::string audioPath(long long id) { return "/tracks/" + std::to_string(id) + "/audio?bitrate=" + std::to_string(saved["quality"].get<int>()); }
/** Downloads a track's audio at the chosen quality into its stream, which then holds all of it or is unavailable (-2). */
void load(Stream& audio) {
    try { ask(audioPath(audio.id), nullptr, &audio); } catch (const Failure&) { std::lock_guard<std::mutex> lock(flow); if (!audio.dropped) audio.total = -2; audio.loading = false; throw; }
    std::lock_guard<std::mutex> lock(flow); audio.loading = false; audio.done = true; audio.total = audio.data.size();
}
json tracks(const std::string& path) { json found = parsed(ask(path)).value("tracks", json::array()); json kept = json::array(); for (const json& item : found) if (item.is_object() && item.contains("id")) kept.push_back(item); return kept; }
std::string escaped(const std::string& text) { std::string out; char code[4]; for (unsigned char letter : text) if (isalnum(letter) || letter == '-' || letter == '_' || letter == '.') out += letter; else { snprintf(code, sizeof code, "%%%02X", letter); out += code; } return out; }
/** Lower case for ASCII and Cyrillic letters in UTF-8, so a search ignores case. */
std::string lowered(const std::string& text) {
    std::string out = text; for (size_t index = 0; index < out.size(); index++) { unsigned char letter = out[index], after = index + 1 < out.size() ? out[index + 1] : 0;
        if (letter < 0x80) out[index] = (char) tolower(letter);
        else if (letter == 0xD0 && after >= 0x90 && after <= 0x9F) out[++index] = (char) (after + 0x20);
        else if (letter == 0xD0 && after >= 0xA0 && after <= 0xAF) { out[index] = (char) 0xD1; out[++index] = (char) (after - 0x20); }
        else if (letter == 0xD0 && after == 0x81) { out[index] = (char) 0xD1; out[++index] = (char) 0x91; } }
    return out;
}
bool streaming() { return station.rfind("user:", 0) == 0 || station.rfind("track:", 0) == 0; }
/** Plays the list from the track with that id (its first when absent). */
json play(const json& tracks, const std::string& id, const std::string& from, const std::string& label, bool saved, bool daily) {
    if (tracks.empty()) throw Failure(saved ? "Нет скачанных треков" : "Список пуст"); list = tracks; at = 0;
    for (size_t index = 0; index < list.size(); index++) if (std::to_string(list[index]["id"].get<long long>()) == id) at = index;
    station = from; source = label; offline = saved; day = daily; land(); return state();
}
json shuffled(json tracks, long long first) {
    std::vector<json> order(tracks.begin(), tracks.end()); std::shuffle(order.begin(), order.end(), std::mt19937(std::random_device()()));
    std::stable_partition(order.begin(), order.end(), [first](const json& item) { return item["id"] == first; }); return json(order);
}
void unlike(long long id) { json& liked = saved["liked"]; liked.erase(std::remove(liked.begin(), liked.end(), json(id)), liked.end()); }
/** Queues a play or rating event for sync. */
void queue(const std::string& kind, long long id, const std::string& from, long long position) {
    saved["pending"].push_back({{"kind", kind}, {"station", from}, {"id", id}, {"position", position}}); store();
}
/** Moves on to the next track; at the end of a station the app fills it, at the end of a list nothing plays. */
json next() {
    if (at + 1 < list.size() || streaming()) { at++; if (at < list.size()) land(); else advance(); }
    else stopPlaying();
    return state();
}
/** Downloads the current track's audio into its stream (waiting for a download already under way). */
json fetch(long long s) {
    cancelled(s); auto audio = stream(epoch); if (!audio) throw Failure("Нет текущего трека"); json track = current();
    { std::unique_lock<std::mutex> lock(flow); if (audio->loading) { while (!audio->done && audio->total != -2) { lock.unlock(); { Unlocked waiting; std::this_thread::sleep_for(std::chrono::milliseconds(50)); } cancelled(s); lock.lock(); } }
      else if (!audio->done) { audio->loading = true; lock.unlock(); try { load(*audio); } catch (const Failure&) { cancelled(s); throw; } } }
    cancelled(s); if ((saving || (played && saved["auto"].get<bool>())) && !has(saved["saved"], track["id"])) { saving = false; keep(track, audio->data); }
    return {{"loaded", true}};
}

/** The latest release from the release service, and its APK written to updates/update.apk in the music folder. */
json update(const std::string& c, const std::string& a, long long s) {
    std::string reply; long status = exchange(release() + (c == "checkUpdate" ? "/latest" : "/apk"), nullptr, reply); if (status < 0) throw Failure("Нет ответа от сервера обновлений. Проверьте сеть");
    if (status != 200) throw Failure("Сервер обновлений ответил ошибкой " + std::to_string(status));
    if (c == "checkUpdate") { json latest = parsed(reply); if (!latest.contains("packageName") || !latest.contains("versionCode")) throw Failure("Сервер обновлений прислал неверный ответ");
        return {{"release", {{"packageName", latest["packageName"]}, {"versionCode", latest["versionCode"]}, {"versionName", latest.value("versionName", "")}, {"size", latest.value("size", 0LL)}}}, {"newer", latest["versionCode"].get<long long>() > s}}; }
    if (parsed(a).value("size", 0LL) != (long long) reply.size()) throw Failure("Обновление загружено не полностью");
    mkdir((folder + "/updates").c_str(), 0700); std::string path = folder + "/updates/update.apk"; std::ofstream out(path, std::ios::binary); out.write(reply.data(), reply.size()); out.close();
    if (!out) { std::remove(path.c_str()); throw Failure("Недостаточно памяти на магнитоле"); } return {{"written", reply.size()}};
}

json run(const std::string& c, const std::string& a, long long s) {
    if (c == "init") return init(a);
    if (!opened) throw Failure("Хранилище магнитолы не открыто");
    if (c == "status") return state();
    if (c == "login") return startLogin();
    if (c == "poll") return poll();
    if (c == "cancel") { login = nullptr; return state(); }
    if (c == "logout") { for (const json& item : saved["saved"]) std::remove(trackPath(item["id"]).c_str()); saved["token"] = ""; saved["saved"] = saved["pending"] = saved["liked"] = json::array();
        store(); daily = favorites = results = json::array(); stopPlaying(); return state(); }
    if (c == "quality") { if (a != "128" && a != "192" && a != "320") throw Failure("Неизвестное качество"); saved["quality"] = std::stoi(a); store(); return state(); }
    if (c == "auto") { saved["auto"] = a == "1"; store(); return state(); }
    if (c == "probe") { std::string reply; return {{"online", exchange(music() + "/ping", nullptr, reply) == 200}}; }
    if (c == "checkUpdate" || c == "downloadUpdate") return update(c, a, s);
    if (!logged()) throw Failure("Требуется вход в аккаунт");
    long long id = currentId(); json track = current();
    if (c == "wave" || c == "seed") { if (c == "seed" && !id) throw Failure("Нет текущего трека"); station = c == "wave" ? "user:wave" : "track:" + std::to_string(id); source = c; offline = day = false; list = json::array(); at = 0; advance(); return state(); }
    if (c == "fill") { cancelled(s); if (!streaming()) throw Failure("Плейлист закончился"); json more = tracks("/station?name=" + escaped(station)); cancelled(s);
        if (more.empty()) throw Failure("Станция не вернула треков"); for (json& item : more) list.push_back(item); if (at >= list.size()) at = list.size() - more.size(); land(); return state(); }
    if (c == "mix" || c == "seedMix") return play(shuffled(saved["saved"], c == "seedMix" && track.is_object() && has(saved["saved"], id) ? id : 0), c == "seedMix" ? std::to_string(id) : "", "saved", "mix", true, false);
    if (c == "offline") return play(saved["saved"], a, "saved", "offline", true, false);
    if (c == "daily") return play(daily, a, "daily", "daily", false, true);
    if (c == "fromLikes") return play(favorites, a, "likes", "likes", false, false);
    if (c == "fromSearch") return play(results, a, "search", "search", false, false);
    if (c == "stop") { stopPlaying(); return state(); }
    if (c == "next") return next();
    if (c == "prev" || c == "retry") { if (!id) throw Failure("Нет текущего трека"); if (c == "prev" && at > 0) at--; if (c == "retry") { std::lock_guard<std::mutex> lock(flow); streams.erase(epoch + 1); } land(); return state(); }
    if (c == "dislike") { if (!id) throw Failure("Нет текущего трека"); queue("dislike", id, station, 0); unlike(id);
        if (streaming()) list.erase(list.begin() + at + 1, list.end()); return next(); }
    if (c == "like") { if (!id) throw Failure("Нет текущего трека"); bool liked = has(saved["liked"], id); queue(liked ? "unlike" : "like", id, station, 0);
        if (liked) unlike(id); else saved["liked"].push_back(id); store(); return state(); }
    if (c == "started") { played = true; if (id && saved["auto"].get<bool>() && complete(epoch)) keep(track, stream(epoch)->data); return state(); }
    if (c == "save") { if (!id) throw Failure("Нет текущего трека"); refuseWhenFull();
        auto audio = stream(epoch); if (complete(epoch)) keep(track, audio->data); else if (audio && audio->total != -2) saving = true; else throw Failure("Трек недоступен для скачивания"); return state(); }
    if (c == "fetch") return fetch(s);
    if (c == "prefetch") { cancelled(s); if (at + 1 >= list.size() && streaming() && a == "online") { json more = tracks("/station?name=" + escaped(station)); cancelled(s); for (json& item : more) list.push_back(item); }
        if (at + 1 >= list.size()) throw Failure("Очередь пуста"); long long ahead = list[at + 1]["id"]; open(epoch + 1, ahead); auto audio = stream(epoch + 1);
        if (!complete(epoch + 1)) { if (a != "online") throw Failure("Следующий трек не скачан"); { std::lock_guard<std::mutex> lock(flow); audio->loading = true; } load(*audio); }
        return {{"ticket", epoch + 1}, {"id", ahead}}; }
    if (c == "cover") { cancelled(s); if (!id) throw Failure("Нет текущего трека"); std::string image = ask("/tracks/" + std::to_string(id) + "/cover"); cancelled(s);
        std::string encoded(4 * ((image.size() + 2) / 3) + 1, '\0'); encoded.resize(EVP_EncodeBlock(reinterpret_cast<unsigned char*>(&encoded[0]), reinterpret_cast<const unsigned char*>(image.data()), (int) image.size())); return {{"image", encoded}}; }
    if (c == "likes") { json found = parsed(ask("/likes")); favorites = json::array(); saved["liked"] = json::array(); for (const json& item : found.value("tracks", json::array())) if (item.is_object() && item.contains("id")) { favorites.push_back(item); saved["liked"].push_back(item["id"]); }
        likeCount = found.value("total", (int) favorites.size()); store(); return {{"local", false}}; }
    if (c == "search") { json found = tracks("/search?text=" + escaped(a)); results = found; return {{"local", false}}; }
    if (c == "localSearch") { std::string phrase = lowered(a); results = json::array(); for (const json& item : saved["saved"]) if (lowered(item.value("title", "")).find(phrase) != std::string::npos || lowered(item.value("artist", "")).find(phrase) != std::string::npos) results.push_back(item); return {{"local", true}}; }
    if (c == "dayList") { daily = tracks("/daily"); return {{"daily", daily.size()}}; }
    if (c == "bulk") { if (s != batch) throw Failure("отменено"); long long wanted = std::atoll(a.c_str()); json item; for (const json& entry : daily) if (entry["id"] == wanted) item = entry; if (!item.is_object()) throw Failure("Трека нет в плейлисте дня");
        if (has(saved["saved"], wanted)) return state(); refuseWhenFull(); std::string audio = ask(audioPath(wanted));
        if (s != batch) throw Failure("отменено"); keep(item, audio); return state(); }
    if (c == "cancelBulk") { batch++; return state(); }
    if (c == "removeSaved") { json ids = parsed(a); int removed = 0; long long ahead = at + 1 < list.size() ? list[at + 1]["id"].get<long long>() : 0; if (!ids.is_array()) throw Failure("Неверный список треков");
        for (const json& gone : ids) { auto& items = saved["saved"]; for (size_t index = 0; index < items.size(); index++) if (items[index]["id"] == gone) { std::remove(trackPath(gone).c_str()); items.erase(index); removed++; break; }
            if (offline) for (size_t index = 0; index < list.size(); index++) if (list[index]["id"] == gone && index != at) { list.erase(index); if (index < at) at--; break; } }
        store(); long long following = at + 1 < list.size() ? list[at + 1]["id"].get<long long>() : 0; bool requeue = offline && following != ahead; if (requeue) { std::lock_guard<std::mutex> lock(flow); auto found = streams.find(epoch + 1); if (found != streams.end()) { found->second->dropped = true; streams.erase(found); } }
        json answer = state(); answer["removedCount"] = removed; answer["requeue"] = requeue; return answer; }
    if (c == "report") { size_t third = a.rfind('/'), second = a.rfind('/', third - 1), first = a.rfind('/', second - 1); if (third == std::string::npos || second == std::string::npos || first == std::string::npos) throw Failure("Неверный отчёт");
        queue(a.substr(first + 1, second - first - 1), std::atoll(a.substr(second + 1, third - second - 1).c_str()), a.substr(0, first), std::atoll(a.substr(third + 1).c_str())); return {{"pending", saved["pending"].size()}}; }
    if (c == "sync") { if (saved["pending"].empty()) return {{"pending", 0}}; size_t count = saved["pending"].size(); std::string body = json{{"events", saved["pending"]}}.dump(); ask("/feedback", &body);
        saved["pending"].erase(saved["pending"].begin(), saved["pending"].begin() + std::min(count, saved["pending"].size())); store(); return {{"pending", saved["pending"].size()}}; }
    throw Failure("Команда недоступна: " + c);
}
}

extern "C" {
JNIEXPORT jstring JNICALL Java_ru_alrenex_Core_command(JNIEnv* env, jclass, jstring c, jstring a, jlong s) {
    const char* name = env->GetStringUTFChars(c, nullptr); const char* argument = env->GetStringUTFChars(a, nullptr); std::string answer;
    try { std::unique_lock<std::mutex> lock(guard); held = &lock; answer = run(name, argument, s).dump(); }
    catch (const std::exception& failure) { answer = json{{"failure", failure.what()}}.dump(); } held = nullptr;
    env->ReleaseStringUTFChars(c, name); env->ReleaseStringUTFChars(a, argument); return env->NewStringUTF(answer.c_str());
}
JNIEXPORT jlong JNICALL Java_ru_alrenex_Core_length(JNIEnv*, jclass, jlong e) {
    std::lock_guard<std::mutex> lock(flow); auto found = streams.find(e); if (found == streams.end()) return e >= epoch ? -3 : -2;
    const Stream& audio = *found->second; return audio.total == -2 ? -2 : audio.done ? (jlong) audio.data.size() : audio.total;
}
JNIEXPORT jbyteArray JNICALL Java_ru_alrenex_Core_block(JNIEnv* env, jclass, jlong e, jlong frame) {
    const long long size = 65536; std::lock_guard<std::mutex> lock(flow); auto found = streams.find(e);
    if (found == streams.end()) return e >= epoch ? env->NewByteArray(0) : nullptr; const Stream& audio = *found->second; if (audio.total == -2) return nullptr;
    long long offset = frame * size, have = audio.data.size(), count = 0;
    if (offset < have && (have - offset >= size || audio.done)) count = std::min(size, have - offset); else if (audio.done && offset >= have) return env->NewByteArray(size + 1);
    jbyteArray out = env->NewByteArray((jsize) count); if (count) env->SetByteArrayRegion(out, 0, (jsize) count, reinterpret_cast<const jbyte*>(audio.data.data() + offset)); return out;
}
}
