// Stand-in for the container's settings app (com.sec.knox.containeragent2): answers the backup and restore requests for its settings.
package standin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Holds the container's settings. A backup request writes them as properties to "knoxsettings.az"
 * in the directory named by SAVE_PATH; a restore request applies those of that file. Both answer
 * RESPONSE_KNOX_SETTINGS with RESULT 0, or -1 when the file can't be written or read, echoing
 * SOURCE. Its application meta-data says it implements this interface.
 */
public class ContainerSettingsApp extends BroadcastReceiver {
    public static final String PACKAGE = "com.sec.knox.containeragent2";
    public static final String METADATA = "knoxsettings_implement_kies_interface";
    public static final Properties SETTINGS = new Properties();
    private static final String BACKUP = "com.sec.knox.containeragent2.REQUEST_BACKUP_KNOX_SETTINGS";
    private static final String RESTORE = "com.sec.knox.containeragent2.REQUEST.RESTORE_KNOX_SETTINGS";

    public static IntentFilter requests() {
        IntentFilter filter = new IntentFilter(BACKUP);
        filter.addAction(RESTORE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent request) {
        File file = new File(request.getStringExtra("SAVE_PATH"), "knoxsettings.az");
        Intent answer = new Intent("com.sec.knox.containeragent2.RESPONSE_KNOX_SETTINGS");
        answer.putExtra("SOURCE", request.getStringExtra("SOURCE"));
        try {
            if (BACKUP.equals(request.getAction())) {
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    SETTINGS.store(out, null);
                }
            } else {
                try (FileInputStream in = new FileInputStream(file)) {
                    SETTINGS.load(in);
                }
            }
            answer.putExtra("RESULT", 0);
        } catch (IOException e) {
            answer.putExtra("RESULT", -1);
        }
        context.sendBroadcast(answer);
    }
}
