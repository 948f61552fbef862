/*
 * The app's native storage and networking core behind ru.alrenex.Core. command runs one command
 * and answers JSON (a failure is {"failure": text}); length and block serve the playing stream by
 * epoch. The account token and settings live in the music folder, encrypted with AES-256-GCM under
 * the key that init receives. Sign-in is by device code against the sign-in service, whose address
 * comes from ALRENEX_SIGNIN (the music service's from ALRENEX_MUSIC).
 */
#include <jni.h>
#include <curl/curl.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <nlohmann/json.hpp>
#include <cstdlib>
#include <ctime>
#include <fstream>
#include <mutex>
#include <stdexcept>
#include <string>
#include <sys/stat.h>
#include <vector>

using json = nlohmann::json;

namespace {
struct Failure : std::runtime_error { using std::runtime_error::runtime_error; };

std::recursive_mutex guard;
std::string folder; std::vector<unsigned char> key;
/** What a new music folder holds: no account, 192 kbit/s, no auto-saving, nothing saved or pending. */
json fresh() { return {{"token", ""}, {"quality", 192}, {"auto", false}, {"saved", json::array()}, {"pending", json::array()}}; }
json saved = fresh();
json login; // the pending device sign-in: device, code, expires, interval, approved
long long epoch = 0; bool opened = false;

std::string address(const char* name, const char* real) { const char* set = std::getenv(name); return set && *set ? set : real; }
std::string signin() { return address("ALRENEX_SIGNIN", "https://oauth.yandex.ru"); }
std::string music() { return address("ALRENEX_MUSIC", "https://api.music.yandex.net"); }

size_t collect(char* data, size_t size, size_t count, void* out) { static_cast<std::string*>(out)->append(data, size * count); return size * count; }
/** One HTTP exchange; the status code is returned, or -1 when the server does not answer. */
long exchange(const std::string& url, const std::string* body, std::string& reply, const std::string& token = "") {
    CURL* curl = curl_easy_init(); if (!curl) return -1; curl_slist* headers = nullptr;
    if (!token.empty()) headers = curl_slist_append(headers, ("Authorization: Bearer " + token).c_str());
    if (body) { headers = curl_slist_append(headers, "Content-Type: application/json"); curl_easy_setopt(curl, CURLOPT_POSTFIELDS, body->c_str()); }
    curl_easy_setopt(curl, CURLOPT_URL, url.c_str()); curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers); curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect); curl_easy_setopt(curl, CURLOPT_WRITEDATA, &reply);
    curl_easy_setopt(curl, CURLOPT_CONNECTTIMEOUT, 5L); curl_easy_setopt(curl, CURLOPT_TIMEOUT, 30L); curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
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
void store() {
    std::vector<unsigned char> sealed = seal(saved.dump()); std::string path = folder + "/state.bin";
    std::ofstream out(path + ".new", std::ios::binary); out.write(reinterpret_cast<const char*>(sealed.data()), sealed.size()); out.close();
    if (!out || std::rename((path + ".new").c_str(), path.c_str()) != 0) throw Failure("Недостаточно памяти на магнитоле");
}
bool logged() { return !saved["token"].get<std::string>().empty(); }

json state() {
    return {{"epoch", epoch}, {"logged", logged()}, {"track", nullptr}, {"station", nullptr}, {"source", ""}, {"offline", false}, {"day", false}, {"ready", false},
        {"stored", false}, {"saving", false}, {"liked", false}, {"saved", saved["saved"]}, {"daily", json::array()}, {"favorites", json::array()}, {"likeCount", 0},
        {"results", json::array()}, {"quality", saved["quality"]}, {"auto", saved["auto"]}, {"full", false}, {"pending", saved["pending"].size()}, {"batch", 0}};
}
json pendingLogin() { return {{"code", login["code"]}, {"expires", login["expires"]}, {"interval", login["interval"]}, {"approved", login["approved"]}}; }

json init(const std::string& argument) {
    size_t cut = argument.find('\n'); if (cut == std::string::npos) throw Failure("Не удалось открыть хранилище магнитолы");
    std::string path = argument.substr(0, cut), encoded = argument.substr(cut + 1); std::vector<unsigned char> decoded(encoded.size());
    int size = EVP_DecodeBlock(decoded.data(), reinterpret_cast<const unsigned char*>(encoded.data()), (int) encoded.size()); if (size < 32) throw Failure("Не удалось открыть хранилище магнитолы");
    for (size_t at = 0; (at = path.find('/', at + 1)) != std::string::npos; ) mkdir(path.substr(0, at).c_str(), 0700); mkdir(path.c_str(), 0700);
    if (path != folder) login = nullptr; key.assign(decoded.begin(), decoded.begin() + 32); folder = path; opened = false;
    std::ifstream in(folder + "/state.bin", std::ios::binary);
    if (in) { std::vector<unsigned char> sealed((std::istreambuf_iterator<char>(in)), std::istreambuf_iterator<char>()); std::string plain;
        if (!unseal(sealed, plain)) throw Failure("Хранилище магнитолы не читается этим ключом"); json read = parsed(plain); if (!read.is_object()) throw Failure("Хранилище магнитолы повреждено"); saved.update(read); }
    else { saved = fresh(); store(); }
    opened = true; epoch++; json answer = state(); if (!login.is_null() && !logged()) answer["login"] = pendingLogin(); return answer;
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
    if (status == 200 && answer.contains("access_token")) { saved["token"] = answer["access_token"]; login = nullptr; store(); epoch++; return state(); }
    if (error == "authorization_pending" || error == "slow_down") { login["approved"] = answer.value("approved", false); if (error == "slow_down") login["interval"] = login["interval"].get<int>() + 5;
        return {{"waiting", true}, {"retry", false}, {"approved", login["approved"]}, {"interval", login["interval"]}}; }
    login = nullptr; if (error == "expired_token") throw Failure("Код входа истёк. Начните вход заново");
    throw Failure("Вход отклонён. Начните вход заново");
}

json run(const std::string& c, const std::string& a, long long s) {
    if (c == "init") return init(a);
    if (!opened) throw Failure("Хранилище магнитолы не открыто");
    if (c == "status") return state();
    if (c == "login") return startLogin();
    if (c == "poll") return poll();
    if (c == "cancel") { login = nullptr; return state(); }
    if (c == "logout") { saved["token"] = ""; saved["saved"] = json::array(); saved["pending"] = json::array(); store(); epoch++; return state(); }
    if (c == "quality") { if (a != "128" && a != "192" && a != "320") throw Failure("Неизвестное качество"); saved["quality"] = std::stoi(a); store(); return state(); }
    if (c == "auto") { saved["auto"] = a == "1"; store(); return state(); }
    if (c == "probe") { std::string reply; return {{"online", exchange(music() + "/ping", nullptr, reply) == 200}}; }
    if (!logged()) throw Failure("Требуется вход в аккаунт");
    throw Failure("Команда недоступна: " + c);
}
}

extern "C" {
JNIEXPORT jstring JNICALL Java_ru_alrenex_Core_command(JNIEnv* env, jclass, jstring c, jstring a, jlong s) {
    const char* name = env->GetStringUTFChars(c, nullptr); const char* argument = env->GetStringUTFChars(a, nullptr); std::string answer;
    try { std::lock_guard<std::recursive_mutex> lock(guard); answer = run(name, argument, s).dump(); }
    catch (const std::exception& failure) { answer = json{{"failure", failure.what()}}.dump(); }
    env->ReleaseStringUTFChars(c, name); env->ReleaseStringUTFChars(a, argument); return env->NewStringUTF(answer.c_str());
}
JNIEXPORT jlong JNICALL Java_ru_alrenex_Core_length(JNIEnv*, jclass, jlong) { return -2; }
JNIEXPORT jbyteArray JNICALL Java_ru_alrenex_Core_block(JNIEnv*, jclass, jlong, jlong) { return nullptr; }
}
