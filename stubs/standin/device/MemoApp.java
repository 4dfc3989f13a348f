// Stand-in for the memo app (com.samsung.android.app.memo): answers the backup and restore requests for its memos.
package standin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the memos. A backup request writes them, one a line, to "memo.bk" in the directory named
 * by SAVE_PATH and answers RESULT 0, or ERR_CODE 3 when there is no memo; a restore request adds
 * the memos of that file and answers RESULT 0, or 1 when it can't be read. Answers echo SOURCE.
 */
public class MemoApp extends BroadcastReceiver {
    public static final String PACKAGE = "com.samsung.android.app.memo";
    public static final List<String> MEMOS = new ArrayList<>();
    private static final String BACKUP = "com.sec.android.intent.action.REQUEST_BACKUP_MEMO";
    private static final String RESTORE = "com.sec.android.intent.action.REQUEST_RESTORE_MEMO";

    public static IntentFilter requests() {
        IntentFilter filter = new IntentFilter(BACKUP);
        filter.addAction(RESTORE);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent request) {
        File file = new File(request.getStringExtra("SAVE_PATH"), "memo.bk");
        boolean backup = BACKUP.equals(request.getAction());
        Intent answer = new Intent(backup ? "com.sec.android.intent.action.RESPONSE_BACKUP_MEMO"
                : "com.sec.android.intent.action.RESPONSE_RESTORE_MEMO");
        answer.putExtra("SOURCE", request.getStringExtra("SOURCE"));
        try {
            if (backup && MEMOS.isEmpty()) {
                answer.putExtra("RESULT", 1).putExtra("ERR_CODE", 3);
            } else if (backup) {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), MEMOS, StandardCharsets.UTF_8);
                answer.putExtra("RESULT", 0);
            } else {
                MEMOS.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
                answer.putExtra("RESULT", 0);
            }
        } catch (IOException e) {
            answer.putExtra("RESULT", 1).putExtra("ERR_CODE", 1);
        }
        context.sendBroadcast(answer);
    }
}
