/*
 * Receives the status of the PackageInstaller session that AppUpdates.install commits. When the
 * installer needs the user to confirm, it starts the confirmation screen that the installer hands
 * over; any other unsuccessful status is told to the user.
 */
package ru.alrenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

// Результат сессии установки обновления: подтверждение пользователем или сообщение об ошибке.
public final class InstallResult extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) { Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT); if (confirm != null) context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        else if (status != PackageInstaller.STATUS_SUCCESS) Toast.makeText(context, "Обновление не установлено: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), Toast.LENGTH_LONG).show();
    }
}
