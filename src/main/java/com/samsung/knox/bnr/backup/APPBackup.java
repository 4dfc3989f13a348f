/*
 * Backs up and restores user-installed apps and their private data for the current user. Backup
 * filters installed apps through fixed lists, a fetched black/white policy and
 * isInstallableAppInContainer. For each package, backup then writes its data to a tar file through
 * a reflective call on a worker thread, polled with a five-minute limit. Restore first restores
 * data for apps already present. It then exchanges an app layout through permission-protected
 * broadcasts, waiting on latch until mStatusReceiver stores broadcast_result. Finally it installs
 * APKs from the user-0 path list and the cloud cache, restoring each tar after install. The static
 * pm, set, SOURCE_PATH and isSupportAppData are shared by every instance.
 */
package com.samsung.knox.bnr.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver2;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.reflection.IPackageManagerReflection;
import android.content.pm.reflection.PackageManagerReflection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.reflection.ServiceManagerReflection;
import android.text.TextUtils;

import com.samsung.knox.bnr.BNRManager;
import com.samsung.knox.bnr.BNRUtils;
import com.samsung.knox.bnr.KnoxBNRApplication;
import com.samsung.knox.bnr.MetaManager;
import com.samsung.knox.bnr.R;
import com.samsung.knox.bnr.auth.common.CommonUtil;
import com.samsung.knox.bnr.auth.common.KnoxBNRException;
import com.samsung.knox.bnr.auth.common.LOG;
import com.samsung.knox.bnr.cloud.CloudSDK;
import com.samsung.knox.bnr.db.DBHelper;
import com.samsung.knox.bnr.framework.ChecksumGenerator;
import com.samsung.knox.bnr.server.APKObject;
import com.samsung.knox.bnr.server.data.KnoxBnRObject;
import com.samsung.knox.bnr.util.ReflectionUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance carries the state of one backup or restore pass: the latch, broadcast_result,
 * mIsStuck and the policy maps all belong to the instance, while the static fields are overwritten
 * by whichever instance was constructed last.
 */
public class APPBackup{
	private static final String TAG = APPBackup.class.getSimpleName();
	private Context mContext = null;
	/**
	 * Static and reassigned by every constructor, so all instances use the package manager of the
	 * most recently created one.
	 */
	private static PackageManager pm = null;
	/**
	 * Replaced wholesale by mStatusReceiver with the APP_LIST extra of a restore response; each
	 * element is a JSON string that saveRestoredAppsList reads for packageName and appName.
	 */
	private static Set<String> set = new HashSet<String>();
	/**
	 * Root directory under which makeAPKObject creates the KnoxAppData folder and one tar file per
	 * backed-up package.
	 */
	private static String SOURCE_PATH = null;
	/**
	 * Gates every data restore step; when false, restoreAppData returns true without touching any
	 * file and no data paths are looked up.
	 */
	private static boolean isSupportAppData = false;
	private MetaManager mMetaManager;
    Map<String,ApplicationInfo> info = null;
    /**
     * Holds the maps keyed "black_list" and "white_list"; only the map keys are consulted, the
     * values are never read in this class.
     */
    HashMap<String,HashMap<String,String>> policyList = null;
    /**
     * Any package whose name is a key here is left out of the backup list; when this map is null,
     * getAppBnrPackageInfo selects no package at all.
     */
    HashMap<String,String> blackList = null;
    /**
     * Package name to app name, filled from the restore response; after installing,
     * setFailedAppsList reports every entry whose package is still not installed.
     */
    private HashMap<String, String> appListFromSecureFolder = new HashMap<String, String>();

	/**
	 * @metadata com.samsung.android.multiuser.install_only_owner
	 *           This app can only be installed for the owner account.
	 * @value true or unspecified, false
	 */
	public static final String METADATA_MULTIUSER_INSTALL_ONLY_OWNER =
			"com.samsung.android.multiuser.install_only_owner";


	/**
	 * @metadata com.samsung.android.vr.application.mode.
         * @value {"vr_only", "dual"}
         * "vr_only" means that this application supports only VR Mode.
         */
    	private static final String METADATA_VR_APPLICATION_MODE =
         		"com.samsung.android.vr.application.mode";

    	/**
         * A value of the meta-data, com.samsung.android.vr.application.mode.
         * This application supports only VR mode.
         */
        private static final String METADATA_VR_MODE_VR_ONLY =
                    "vr_only";

        /**
        * A value of the meta-data, com.samsung.android.vr.application.mode.
        * This application supports both VR and Non-VR mode.
        */
        private static final String METADATA_VR_MODE_DUAL =
                    "dual";

	/**
	 * 3 * 60 * 1000 = 180000 ms, the single wait that installPackage grants the install observer.
	 */
	private final long INSTALLATION_WAIT_TIME = 3*60*1000; // 3 min

	/**
	 * Stays 100 until a matching response arrives; startAppLayoutRestore and getAPPLayoutfromSF
	 * treat only 0 as success, and startRestore aborts only on -1.
	 */
	private int broadcast_result = 100;

	private static final String ERR_CODE = "ERR_CODE";
	private static final String REQ_SIZE = "REQ_SIZE";
	private static final String RESULT = "RESULT";
	private static final String SOURCE_EXTRAS = "SOURCE";
	private static final String PATH_EXTRAS = "SAVE_PATH";

	public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_APPS = "com.samsung.knox.securefolder.RESPONSE_BACKUP_SECURE_FOLDER_APPS";
	public static final String KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_APPS = "com.samsung.knox.securefolder.RESPONSE_RESTORE_SECURE_FOLDER_APPS";
	public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_APPS = "com.samsung.knox.securefolder.REQUEST_BACKUP_SECURE_FOLDER_APPS";
	public static final String KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_APPS = "com.samsung.knox.securefolder.REQUEST_RESTORE_SECURE_FOLDER_APPS";
    public static final String KIES_SECURE_FOLDER_INTENT_COMPLETE_RESTORE_APPS = "com.samsung.knox.securefolder.COMPLETE_RESTORE_APPS";

	/**
	 * Counted down once by mStatusReceiver; a CountDownLatch cannot be reset, so after the first
	 * countDown any later await on this instance returns at once.
	 */
	CountDownLatch latch = new CountDownLatch(1);
	HashMap<String, String> whiteList = null;

	/**
	 * Values of the one-element result array shared between a worker thread and the polling loop
	 * in makeAPKObject and restoreAppData; RES_INIT keeps the loop polling.
	 */
	private final int RES_INIT = 0;
	private final int RES_SUCCESS = 1;
	private final int RES_FAIL = 2;

	/**
	 * Passed as the last argument of ReflectionUtil.backupAppData in makeAPKObject.
	 */
	final int PRIVILEGE_BACKUP_IGNORE_ALLOW_BACKUP = 0x200;
	/**
	 * Set after a five-minute timeout; from then on makeAPKObject skips data backup and
	 * restoreAppData reports success without restoring, so one stuck call does not block every
	 * later package.
	 */
	private boolean mIsStuck = false;

	/**
	 * Also overwrites the static pm, SOURCE_PATH and isSupportAppData, so constructing another
	 * instance changes them for this one too.
	 */
	public APPBackup(Context context){
		this.mContext = context;
		mMetaManager = MetaManager.getInstance(mContext);
		pm = mContext.getPackageManager();
		SOURCE_PATH = BNRUtils.BACKUP_CACHE_PATH_INTERNAL; 
		isSupportAppData = mMetaManager.isSubUserBackupSupported();
		info = new HashMap<String,ApplicationInfo>();
		policyList = new HashMap<String,HashMap<String,String>>();
	}

	/**
	 * Returns true only when one of the archive's signatures equals one of the listed certificate
	 * strings and verifyToken then finds the mode marker; both install paths skip the package when
	 * this is true. An unparsable archive, no signatures, or any exception all give false.
	 */
	private boolean checkIsTarget(String packageName, String apkPath){
        	boolean ret = false;
        	// Hex forms of certificates, compared case-insensitively with Signature.toCharsString,
        	// which yields the same hex encoding.
        	String[] needToCheckSignature = new String[]{
                	"308204d4308203bca003020102020900d20995a79c0daad6300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531325a170d3338313130373132323531325a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100c986384a3e1f2fb206670e78ef232215c0d26f45a22728db99a44da11c35ac33a71fe071c4a2d6825a9b4c88b333ed96f3c5e6c666d60f3ee94c490885abcf8dc660f707aabc77ead3e2d0d8aee8108c15cd260f2e85042c28d2f292daa3c6da0c7bf2391db7841aade8fdf0c9d0defcf77124e6d2de0a9e0d2da746c3670e4ffcdc85b701bb4744861b96ff7311da3603c5a10336e55ffa34b4353eedc85f51015e1518c67e309e39f87639ff178107f109cd18411a6077f26964b6e63f8a70b9619db04306a323c1a1d23af867e19f14f570ffe573d0e3a0c2b30632aaec3173380994be1e341e3a90bd2e4b615481f46db39ea83816448ec35feb1735c1f3020103a382010b30820107301d0603551d0e04160414932c3af70b627a0c7610b5a0e7427d6cfaea3f1e3081d70603551d230481cf3081cc8014932c3af70b627a0c7610b5a0e7427d6cfaea3f1ea181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900d20995a79c0daad6300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100329601fe40e036a4a86cc5d49dd8c1b5415998e72637538b0d430369ac51530f63aace8c019a1a66616a2f1bb2c5fabd6f313261f380e3471623f053d9e3c53f5fd6d1965d7b000e4dc244c1b27e2fe9a323ff077f52c4675e86247aa801187137e30c9bbf01c567a4299db4bf0b25b7d7107a7b81ee102f72ff47950164e26752e114c42f8b9d2a42e7308897ec640ea1924ed13abbe9d120912b62f4926493a86db94c0b46f44c6161d58c2f648164890c512dfb28d42c855bf470dbee2dab6960cad04e81f71525ded46cdd0f359f99c460db9f007d96ce83b4b218ac2d82c48f12608d469733f05a3375594669ccbf8a495544d6c5701e9369c08c810158",
                	"308204d4308203bca003020102020900e5eff0a8f66d92b3300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531335a170d3338313130373132323531335a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100e9f1edb42423201dce62e68f2159ed8ea766b43a43d348754841b72e9678ce6b03d06d31532d88f2ef2d5ba39a028de0857983cd321f5b7786c2d3699df4c0b40c8d856f147c5dc54b9d1d671d1a51b5c5364da36fc5b0fe825afb513ec7a2db862c48a6046c43c3b71a1e275155f6c30aed2a68326ac327f60160d427cf55b617230907a84edbff21cc256c628a16f15d55d49138cdf2606504e1591196ed0bdc25b7cc4f67b33fb29ec4dbb13dbe6f3467a0871a49e620067755e6f095c3bd84f8b7d1e66a8c6d1e5150f7fa9d95475dc7061a321aaf9c686b09be23ccc59b35011c6823ffd5874d8fa2a1e5d276ee5aa381187e26112c7d5562703b36210b020103a382010b30820107301d0603551d0e041604145b115b23db35655f9f77f78756961006eebe3a9e3081d70603551d230481cf3081cc80145b115b23db35655f9f77f78756961006eebe3a9ea181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900e5eff0a8f66d92b3300c0603551d13040530030101ff300d06092a864886f70d0101050500038201010039c91877eb09c2c84445443673c77a1219c5c02e6552fa2fbad0d736bc5ab6ebaf0375e520fe9799403ecb71659b23afda1475a34ef4b2e1ffcba8d7ff385c21cb6482540bce3837e6234fd4f7dd576d7fcfe9cfa925509f772c494e1569fe44e6fcd4122e483c2caa2c639566dbcfe85ed7818d5431e73154ad453289fb56b607643919cf534fbeefbdc2009c7fcb5f9b1fa97490462363fa4bedc5e0b9d157e448e6d0e7cfa31f1a2faa9378d03c8d1163d3803bc69bf24ec77ce7d559abcaf8d345494abf0e3276f0ebd2aa08e4f4f6f5aaea4bc523d8cc8e2c9200ba551dd3d4e15d5921303ca9333f42f992ddb70c2958e776c12d7e3b7bd74222eb5c7a",
                	"308204d4308203bca003020102020900f3a752a8cbb7ac6a300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303732373132323632335a170d3338313231323132323632335a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100bd20d27f5127981cf0855e43e64d8018b92401ff0b4b241eeb54c4fb0e84dcf94cf8da888e34c1c370bc437f77880819f3a9894019f05d5514bc3d20d17e968167d85990fa1a44b9e79aa1da9681dc8d2c39b98b3b257918748c6f5bb9126330d72fdc26065e717f1a5c27c8b075f1a8d7325f7eb2d57ee34d93d76a5c529d2e0789392793c68c8f5090c4d2d093190b3279943550e2f5c864118e84d6c6c6bc67815148db8752e4bf69a9ca729ca4704d966e8dd591506dfc9dd9c8c33bdc7bf58660df6be3b45753983a092c3a4ae899d1f2253017ba606a5b1dda2f5511fcf530ea43c7dc05ff1621d305f12a37148e72078aaf644dadc98f3b6789cb6655020103a382010b30820107301d0603551d0e041604142fa3167aab7de1f13b4edef062fa715c0609f0bf3081d70603551d230481cf3081cc80142fa3167aab7de1f13b4edef062fa715c0609f0bfa181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900f3a752a8cbb7ac6a300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100498ed96cbc503fb1b72402dcb8ba364d8aa11dc5b9a7e191d200af4051272519b3099eba16e538044f086a1e36710abf2980efb437b6a9bebfab93417c068ea18cbfdeb8570fca73951684c674eb33c4240e236928ba1197d6b385c40454c3980f6f764131149dbba80756b7b18c5951a8630a6692fdb30227b431175f793a6e39479e8ad8b4b4beca6faabf9fc243b9be47447229524487f5f04cf6661ec818a3756221360bfeee3ccaec9a6dc67694b791a80957b28f11f15fd81eaeb361e4c9f907d3ceb4176f9947b513f8cd89d77044adae7c7f631f27a2e40a8d655a9c73515c796b17a39d0e9de675d62bf785c1e0d65a937c65aadacf788b2dfc14e2",
                	"308204d4308203bca003020102020900b830e7f5ede090a8300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531325a170d3338313130373132323531325a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d003082010802820101009a280ff8cebd5954fbac141d450be91a980a6597b379cb64a19bc4ab39aecb5f06fe2599d3767bb0c27e3e8ac3846cf0b80c09817f8d22be8a55418a068c6983958ffc233a99cd793bc468b0bda139b87ff1550e5ce184647214a1fa4fe2121a0ecdbb1cd33c644c06e7b70455ff097a4f8c51eca2ebefb4602b5d8bb6ed811ec959c1e99e8f353667703563c3c3277bbbd872fe7fa84bd8041efa98d32bb35c44d9c55aa8e766da065176722103fdb63677392c94bd20f5a5ac5c780046bc729a2eec3575a05ddb39836235c8c939f95493aa8f32dd7e7016392716219f0c5fe48874f283af0c217b4c08536b5df7bc302c9e2af08db61ecb49a198c7c4bd2b020103a382010b30820107301d0603551d0e041604144d2270829d5cf4a65bf55a756224bea659c2dfda3081d70603551d230481cf3081cc80144d2270829d5cf4a65bf55a756224bea659c2dfdaa181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900b830e7f5ede090a8300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100751ea54edeb751de01436db8009352bee64209020fe40641ac09d0016c807fd89258aca374299520e30bc79e77a161c98ddb8ccfc9c8184969114e4478d1b1b374a97e52e07e056dd6b6de5b063c12203e55e284d1de58af2fc6e43c198857b87ac9a472633b8a1cd7e6ebc4e2d675b680d1844d86ab7569129d24e2bcf10cddb2e66c85c1335a3d6479749152058a27135440b795bf509d78009fbda18a6c0cb31b741f79a4ac189d44fd04f65887bb9d950cc2b6f43275e71900fba03b06a9ab9ecd58af0f8c2e0b3569197b043da0601563b0af26a0f52c4b7e834c7ccf5dec4d330d8fd0a049360cd3d9ef0bff09b9812c9ba406c8a6650688b0919a040b",
                	"30820411308202f9a003020102020900fd222d6fc87acde0300d06092a864886f70d010105050030819e310b3009060355040613024b523113301106035504080c0a536f7574684b6f7265613112301006035504070c095375776f6e43697479311b3019060355040a0c1253616d73756e67436f72706f726174696f6e310c300a060355040b0c03444d433114301206035504030c0b53616d73756e67436572743125302306092a864886f70d01090116166d2e73656375726974794073616d73756e672e636f6d3020170d3133303132343035323231305a180f32313132313233313035323231305a30819e310b3009060355040613024b523113301106035504080c0a536f7574684b6f7265613112301006035504070c095375776f6e43697479311b3019060355040a0c1253616d73756e67436f72706f726174696f6e310c300a060355040b0c03444d433114301206035504030c0b53616d73756e67436572743125302306092a864886f70d01090116166d2e73656375726974794073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100a2c51f56a1c8bf64ada0af152ced2344ac070b447efc85f1b69ce90fbc2b7a71257240c215eedbf7445c474fe34d62bc3035d79ba110859118f1200ecc9ae48b56400e187591272d59734e456d9dfd5a1f3227a30b9448bda84c2901b501295445e204ddb6f9f9e36b2560998f1764e446176fe5d83987220f8ed15106dc7c8ecb6798de45f5fbae54efe2b35a379631f545f84c98243aa4d92ef339330f954ad32e4e97aff69cbf68928484b03a8fa8eafdc8ff2a9801f249302d467b05f99a1680e4fb5b11624d5e53d67f09e86b82dd7305e3e483b12e3720fcccc2bc8857f13b6e1d60512074004f67d86241940eaba34afda2af3904b04913fa50f499f7020103a350304e301d0603551d0e04160414eef0f8211dccf6e442f3388889c9a3ea3ce0236c301f0603551d23041830168014eef0f8211dccf6e442f3388889c9a3ea3ce0236c300c0603551d13040530030101ff300d06092a864886f70d01010505000382010100395c7e7900c471e03fa9850905c6ab1edc5a8b7d43a16689d9bb1ec1a06513c4ea8f7471c6e474244174261cc151ae8d1a61019e0ed81fffee8afa1d01d85a32de796f4b46d0d5ddfcca7d1f90d523b54751f505a4e3b059569f24ba2564d72fbc4081533840f618c2993d935134d3c987605e032f6a12889af3190af1714a90f2a3476b8e0016ab45564bf10e611899babd86af33149ca6838b0a885c752ffe879f37997f262e819c62cf59caa794cfaaf8e3c462f5092a34264f0634316b13a67a644e104dc4070e8b6628a46f41da7e3c741f6edc21152f9f947dde6fe14b58f34e4d9e7abd103cb1ca9e09eb4fa5b553baa413329bd3919caca2d52e6d4b",
                	"308204d4308203bca003020102020900b161f3869153be27300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3131303632323132323531325a170d3338313130373132323531325a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d00308201080282010100e93d8694c493d50a6224a473d70ddcecd84a2f40ac48bb8206c83a09a94f2db98aaa34f9fcc343b91a87c61254c3a43b0caed03cd839a63037253ea77d949a284dd0b44ebfbabbc2cea838213609d9a5813e88863210ee62c0c0e415611aa7f938ad2bc627c147ac6cf558002028d2e38b1d31aba794867717ddcfcadbeeac6bd345a7bf6433e52cfc93a2157cb048298bd33bf30c143b777e3f074897bcf3b5b181316b678256fd3accf64e88160b0781efd90711ef4acae86848d87e1c10a1747e780c48bcb378a7b437e0405ec54ed7e22c4dbc39f8b03ab1d5eeb7cf4804455fbcab35afb775d79e8f4c4fa4da00b2ce48c991fd94020f7ad089fba13003020103a382010b30820107301d0603551d0e04160414b58d96dcf0127466098625e3ffb03a4f8d0654743081d70603551d230481cf3081cc8014b58d96dcf0127466098625e3ffb03a4f8d065474a181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900b161f3869153be27300c0603551d13040530030101ff300d06092a864886f70d0101050500038201010091327721aa614451a785e200349ce2f402049371943001266827c29abdf975dc7b3e6eaa02c41a07b445bb9de0bc43ce25c3c98928a94ff67ad81eec822cbd083ae686cd7126860655adb8d6a6228cf1f7a4a196699669c05b506efa1fca2cad1a150cabd01380e56bb1842651b4ff33bcb619b3c6e65a10cfd99350ea777c3866135523c1bece17f59fba76a2eb429453f7a2a9e6a6cc9e62e5f4b56706ba4c74cb86975aa865bead2209787b33261b9fa222a7117b1724ea3217ad680fd0408c5634278fbdfca0e32b16dc1a6cc245e931cbe84fc7cccdaa7778459e3003a082662ac6d84d485dd368e0eb4c2c9019420c82d1cd0fbd6fcc097353b059baea",
                	"308204d4308203bca003020102020900e49d6da353f759af300d06092a864886f70d01010505003081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d301e170d3039303630393135353934365a170d3336313032353135353934365a3081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d30820120300d06092a864886f70d01010105000382010d003082010802820101009ba004179d8018ab0fa3ab3c804899c2ecb6d66784225ae99936b71fd7f059969bb2076b8f2b9d7a5c20d0622e0a766de9602e3e8d60d9d335bdeab78100188f734b4678c7369c2e764913c8f43eede582827b8d1dc679c8fd0f0d0605fc6b87d331e2544bf11790b2a55c3a13463ec4cd35a931ad40dc687f116f1d6ba79eb63a01f96d107b1b166ddacb6d2fe8ac618217dabe6b69d4d9e692ab1970bb4346fd4860586e8387ef7682b07a428bc8036db143079bc37c8830e5a8c3d690f6b0cef5596ed80a9830f2e61c055894be1c2a7b3048602ef6df0e51073e06f0d55177f6aeb96b91b3b4c66b8b6e5b32bbe2afe46f45b0f48300a6ac9f9de1c500b7020103a382010b30820107301d0603551d0e041604149b6890fb4274c2e32d6c5daea2fac4dd0756529a3081d70603551d230481cf3081cc80149b6890fb4274c2e32d6c5daea2fac4dd0756529aa181a8a481a53081a2310b3009060355040613024b52311430120603550408130b536f757468204b6f726561311330110603550407130a5375776f6e2043697479311c301a060355040a131353616d73756e6720436f72706f726174696f6e310c300a060355040b1303444d43311530130603550403130c53616d73756e6720436572743125302306092a864886f70d0109011616616e64726f69642e6f734073616d73756e672e636f6d820900e49d6da353f759af300c0603551d13040530030101ff300d06092a864886f70d010105050003820101001a76d67e729785f9f22015d9eb9d1998f2d8ce5bc147f65060d58f2f29004a592dd065b651e8d746cf050f3389b1632970d1334e9bce20b43a77a18b6226be0da0a4ab4420dd734dcdd0e049c4f07cf45f3faee8ac90332c14b1f7c4e4f55866a8e3aa71ad1814b5c591e07085dadbe15544ef9bc9591b2c75b373ca9214f8a49acd18ccf061b484c3cd1448bb2af149694d58a53d4c6878b8e06c12e214e2847117ef95348eca3acaa3fffecd7924cb1dd67251eaee14b01870cae92a4238cecac4cda5ba2a2640055303e98e62121a9e49ac0dfcde32b28606f3fc613709fe5ab8aefea4ed53a310c4c9dac7f90242d55697b5690ade195f5253da947f2eaa"
        	};

        	PackageInfo pkinfo;
		try {
			// Reads the signatures from the archive file itself rather than from an installed
			// package, so this works before installation.
			pkinfo = KnoxBNRApplication.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if(pkinfo == null) {
				LOG.f(TAG, "pkinfo is null");
				return ret;
			}
				
			Signature[] pkgSigs = pkinfo.signatures;
				
			if(pkgSigs != null){
				for(Signature pkgS : pkgSigs){
					if(pkgS != null){
						for(String needS : needToCheckSignature){
							// The first matching signature decides the outcome: verifyToken's
							// answer is returned at once and the remaining signatures are not
							// checked.
							if(pkgS.toCharsString().toString().compareToIgnoreCase(needS) == 0){
								ret = verifyToken(apkPath);
								return ret;
							}
						}
					}
				}
			}
		} catch(NullPointerException e) {
			// A NullPointerException is logged; any other exception, including an IOException from
			// verifyToken, is printed; either way false is returned.
			LOG.e(TAG, "Exception: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Fills readBuffer from the entry's stream. It loops because InputStream.read may return fewer
	 * bytes than asked. Example: a 1000-byte buffer read as 600 and then 400 ends with offset
	 * 1000. At end of stream the rest of the buffer stays zero. I/O and runtime errors are
	 * swallowed after closing the stream, so the caller cannot tell a short read from a full one.
	 */
	private void jarEntryToByte(JarFile jarFile, JarEntry je, byte[] readBuffer) {
		InputStream in = null;
		if (je != null) {
			try {
				in = jarFile.getInputStream(je);
				if (in != null) {
					// Fill the buffer, appending each partial read
					int offset = 0;
					// Stops once offset reaches the buffer length, so the entry is never read past
					// the size the caller allocated.
					while (offset < readBuffer.length) {
						int read = in.read(readBuffer, offset, readBuffer.length - offset);
						if (read == -1) {
							break;
						}
						offset += read;
					}
					in.close();
					in = null;
				}
			} catch (IOException e) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
					}
				}
			} catch (RuntimeException e) {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	}

	/**
	 * Opens the path as a jar and looks for the build info entry, first at the archive root and
	 * then under META-INF. It returns true if any line of that entry contains MODE TYPE="0". The
	 * result is false when neither entry exists. It throws IOException when the file cannot be
	 * opened as a jar.
	 */
	private boolean verifyToken(String ArchiveSourcePath) throws IOException {
		byte[] signedData = null;
		JarFile apkFile = new JarFile(ArchiveSourcePath);
		String entryName;
		JarEntry tokenEntry = null;
		boolean ret = false;
		if (apkFile != null) {
			entryName = "SEC-INF/buildinfo.xml";
			tokenEntry = apkFile.getJarEntry(entryName);
			if (tokenEntry != null) {
				// The buffer is sized from the entry's declared uncompressed size, and
				// jarEntryToByte reads exactly that many bytes at most.
				signedData = new byte[(int) tokenEntry.getSize()];
				jarEntryToByte(apkFile, tokenEntry, signedData);
			} else {
				// Second location tried only when the root entry is absent; the root entry wins
				// when both exist.
				entryName = "META-INF" + '/' + "SEC-INF/buildinfo.xml";
				tokenEntry = apkFile.getJarEntry(entryName);
				if (tokenEntry != null) {
					signedData = new byte[(int) tokenEntry.getSize()];
					jarEntryToByte(apkFile, tokenEntry, signedData);
				}
			}
		}

		if (signedData != null) {
			InputStream is = new ByteArrayInputStream(signedData);
			BufferedReader bfReader = new BufferedReader(
			        new InputStreamReader(is));
			String temp = null;
       			while (true) {
				temp = bfReader.readLine();
				if (temp == null) {
					break;               
				}
				// Reading continues after a match, so the whole entry is scanned, but one matching
				// line anywhere is enough for true.
				if (temp.contains("MODE TYPE=\"0\"")) {
					ret = true;
				}      
			}
			// The in-memory stream and reader hold no file handle; the jar itself is closed below.
			is.close();
			bfReader.close();
		}
		if (apkFile != null) {
			apkFile.close();
		}
		return ret;
	}

		/**
		 * Registers mStatusReceiver for both response actions, accepting broadcasts only from
		 * senders holding the access permission; every call is followed by unregisterReceiver once
		 * the latch wait ends.
		 */
		private void init()
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_APPS);
			filter.addAction(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_APPS);
			KnoxBNRApplication.getAppContext().registerReceiver(mStatusReceiver, filter,"com.samsung.knox.bnr.permission.ACCESS",null);
		}
	
	
	/**
	 * Entry point for backup selection: uses the caller's policy map, or fetches one from the
	 * cloud with a fresh 10-character CTID when null. It keeps the black and white lists for
	 * getAppBnrPackageInfo and makeAPKObject. It returns the package-to-ApplicationInfo map of
	 * apps to back up.
	 */
	public Map<String,ApplicationInfo> appBackup(HashMap<String,HashMap<String,String>> policyList)
	{
		// Without a given policy map, fetch it from the cloud
		if(policyList == null){
			String ctid = CommonUtil.generateCTID(10);
			policyList = CloudSDK.getPolicyList(ctid);
		}	   			
		// Must run before getAppBnrPackageInfo and makeAPKObject, which read blackList and
		// whiteList from these fields.
		this.policyList = policyList;
		blackList = policyList.get("black_list");
		whiteList = policyList.get("white_list");
		return getAppBnrPackageInfo();
	}
		
    /**
     * Parses each JSON string of the static set into appListFromSecureFolder; a malformed entry is
     * printed and skipped, and a package listed twice keeps the app name parsed last.
     */
    private void saveRestoredAppsList(){	  
		if(set!=null && !set.isEmpty()){
	   		for (String str : set) 
	   		{ 	
				try {
					JSONObject obj = new JSONObject(str);
					String packageName = obj.getString("packageName");
					String appName =  obj.getString("appName");
					appListFromSecureFolder.put(packageName, appName);					
				} catch (JSONException e1) 
				{
					e1.printStackTrace();
				} 
	   		}
		}  	
    }	
	
	/**
	 * Asks the peer to restore the app layout from the cloud cache path and blocks for a response.
	 * The receiver is registered first so a fast reply is not missed, and SOURCE carries this
	 * package name so mStatusReceiver can ignore replies meant for others. On timeout
	 * broadcast_result keeps its earlier value, 100 at first, and the call returns false.
	 */
	public boolean startAppLayoutRestore() {	
		// Reports the layout as the item currently being restored before the request goes out.
		sendRestoringDataResponse(mContext.getString(R.string.application_list));
		init();
		Intent intent = new Intent();
		intent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_RESTORE_APPS);

		intent.putExtra(PATH_EXTRAS, BNRUtils.CLOUD_CACHE_PATH);
		intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
		mContext.sendBroadcast(intent,"com.samsung.knox.bnr.permission.ACCESS");
		LOG.f(TAG, "send restore broadcast to settings team for app file");
		try {
			LOG.i(TAG, "starting to wait");
			// 1000 * 60 * 2 = 120000 ms; the boolean only says whether the response arrived and is
			// just logged.
			boolean latchReturn = latch.await(1000 * 60 * 2,
					TimeUnit.MILLISECONDS);
			LOG.f(TAG, "lock relased" + latchReturn);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Unregistered whether or not a response came, so no late broadcast changes
		// broadcast_result after this method returns.
		unregisterReceiver();
		return (broadcast_result == 0);
	}
	
	/**
	 * Backup counterpart of startAppLayoutRestore. It asks the peer to write the layout into
	 * BackupOtherDir and waits for the backup response. It returns the path of securefolderapps.az
	 * in that directory when the result is 0, otherwise an empty string, including on timeout.
	 */
	public String getAPPLayoutfromSF(){
		LOG.f(TAG, "[Broadcast] ? for App odering");		
		init();		
		Intent intent = new Intent();
		intent.setAction(KIES_SECURE_FOLDER_INTENT_REQUEST_BACKUP_APPS);
		intent.putExtra(PATH_EXTRAS, BackupAndRestoreConstant.BackupOtherDir);
		intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName().toString());
		mContext.sendBroadcast(intent,"com.samsung.knox.bnr.permission.ACCESS");
		try {
			LOG.f(TAG, "starting to wait");
			// (1000 * 60 * 1) + (1000 * 30) = 90000 ms, thirty seconds shorter than the restore
			// wait.
			boolean latchReturn = latch.await((1000 * 60 * 1) + (1000 * 30), TimeUnit.MILLISECONDS);
			LOG.f(TAG, "lock released " + latchReturn);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		unregisterReceiver();
		return (broadcast_result == 0) ? (BackupAndRestoreConstant.BackupOtherDir + "securefolderapps.az") : "";		
	}

	/**
	 * Scans every installed application and keeps those that pass five gates in order: not a
	 * system or updated system app, not in the fixed blacklist, not starting with a listed company
	 * prefix, not a key of the policy blackList, and accepted by isInstallableAppInContainer. It
	 * builds a new map on each call.
	 */
	private Map<String,ApplicationInfo> getAppBnrPackageInfo() throws KnoxBNRException {
		Map<String,ApplicationInfo> info = new HashMap<String,ApplicationInfo>();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo appInfo : packages) 
		{		
			// System apps and updated system apps are skipped before any policy lookup.
			if ((appInfo != null && ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||  (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0))) {
				continue;
			}

			if (BNRUtils.BNR_BLACKLIST_APPS.contains(appInfo.packageName)) {
				continue;
			}
	
			boolean isOtherCompanyApp = false;
			for (String companysApp : BNRUtils.BNR_BLACKLIST_APPS_OTHERCOMPANYS) {
				// Prefix match, so an entry "com.example" excludes "com.example.app" and also any
				// other name that merely begins with those characters.
				if (appInfo.packageName.startsWith(companysApp)) {
					isOtherCompanyApp = true;
					break;
				}
			}
	
			if (isOtherCompanyApp) {
				continue;
			}

			// blackList must be non-null: with no policy list every remaining app is dropped, and
			// the policy check only runs for packages not in it.
			if (blackList != null && !blackList.containsKey(appInfo.packageName)
					&& isInstallableAppInContainer(appInfo.packageName)) {
				info.put(appInfo.packageName, appInfo);
				LOG.i(TAG, " appInfo.packageName : " +appInfo.packageName);
				LOG.f(TAG, "[App Name] - " +BNRUtils.getPackageAbbrevation(appInfo.packageName, "\\."));
			}
		}
		return info;
		
	}
	
	/**
	 * Builds the upload descriptor for a backed-up APK. The local path is mapped to a package name
	 * through MetaManager's application map. From the installed package it reads the label,
	 * version code, launcher class and signature string. It then attaches the DAT and ICON files
	 * found by getDataOBject. It returns null when the package is no longer installed.
	 */
	public APKObject getAPKObject(String localpath)
	{
		APKObject object = null;		
		String packageName = mMetaManager.getAAPlicationInfo().get(localpath);	
		try {
			PackageInfo pInfo = pm.getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			String appName = null;
			String className = null;
            // className stays null for packages without a launcher activity; the builder receives
            // that null.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if(launchIntent != null && launchIntent.getComponent() != null)
            {
                className = launchIntent.getComponent().getClassName(); 
            }
            
			appName = pm.getApplicationLabel(pInfo.applicationInfo).toString();
			int versionCode = pInfo.versionCode;
			String signature = CommonUtil.signaturesToString(pInfo.signatures);
			// Missing DAT or ICON rows leave the corresponding builder argument null, since
			// HashMap.get returns null for absent keys.
			HashMap<String,KnoxBnRObject> objects = getDataOBject(localpath);
			object = new APKObject.DataBuilder().appName(appName)
					.versionCode(versionCode).signature(signature)
					.className(className)
					.appDataFile(objects.get("DAT"))
					.appIconFile(objects.get("ICON"))
					.packageName(packageName).build();   
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Reads the backup_app_ops rows linked to the APK path and turns each row whose local file
	 * exists as a regular file into a KnoxBnRObject. The object carries a freshly computed content
	 * checksum. Only types DAT and ICON, compared case-insensitively, are kept; when several rows
	 * share a type the last row read wins. The revision column must hold a decimal integer, or
	 * Integer.parseInt throws.
	 */
	private HashMap<String,KnoxBnRObject> getDataOBject(String localpath)
	{
		Cursor appdata = DBHelper.getInstance(mContext).getAppDataForAPK(localpath, "backup_app_ops");
		HashMap<String,KnoxBnRObject> dataObject = new HashMap<String,KnoxBnRObject>();
		// A null cursor or one with no rows yields an empty map rather than null.
		if (appdata != null) {
			if (appdata.moveToFirst()) {
				int count = appdata.getCount();
				LOG.f(TAG, "APP Data : " + count);
				do {
					String appdataPath = appdata.getString(appdata.getColumnIndex("local_path"));
					File appdatafile = new File(appdataPath);
					if (appdatafile != null && appdatafile.exists()
							&& !appdatafile.isDirectory()) {
						String dataMimeOrAppType = appdata.getString(appdata.getColumnIndex("mime_app_type"));
						String dataRevision = appdata.getString(appdata.getColumnIndex("revision"));
						String dataHash = ChecksumGenerator.checksumContentsGenerator(appdataPath);
						String dataFileName = BNRUtils.getFileNameFromPath(appdataPath);
						String dataCloudFileId = appdata.getString(appdata.getColumnIndex("cloudFileID"));
						long dataSize = appdata.getLong(appdata.getColumnIndex("size"));
						KnoxBnRObject obj = new KnoxBnRObject.DataBuilder().filePath(
								appdataPath).size(dataSize)
								.fileName(dataFileName)
								.type(dataMimeOrAppType)
								.revision(Integer.parseInt(dataRevision))
								.hash(dataHash).dataKey(dataCloudFileId)
								.build();
						if(dataMimeOrAppType.equalsIgnoreCase("DAT"))
						{
							dataObject.put("DAT", obj);
						}
						else if(dataMimeOrAppType.equalsIgnoreCase("ICON"))
						{
							dataObject.put("ICON", obj);
						}
					}
				} while (appdata.moveToNext());
			}
			// Closed only after the loop; the cursor is not closed if building an object throws.
			appdata.close();
		}
		return dataObject;
	}
	
	/**
	 * Backs up the private data of one whitelisted package. It writes
	 * SOURCE_PATH/KnoxAppData/<package>.tar on a worker thread and polls for up to five minutes.
	 * It returns a one-element list with the tar path on success and null on failure or timeout.
	 * It returns an empty list when the backup was skipped because of mIsStuck or the file could
	 * not be created. It returns null for packages not in whiteList.
	 */
	public ArrayList<String> makeAPKObject(ApplicationInfo appInfo)
	{
		ArrayList<String> path = null;
		final String packageName = appInfo.packageName;
		
		if (whiteList != null && whiteList.containsKey(packageName)){
			// ApplicationInfo.name is the application's class name and is used here only for the
			// log line.
			String appName = appInfo.name;
			File folder = new File(SOURCE_PATH + "KnoxAppData"+File.separator);
            if(!folder.exists()){
				folder.mkdirs();
			}
			String appDataFile =  SOURCE_PATH + "KnoxAppData"+File.separator + packageName + ".tar"; 
			path = new ArrayList<String>();
				LOG.f(TAG, "packageName : " +BNRUtils.getPackageAbbrevation(packageName, "\\.") + " appName : " +BNRUtils.getAPPNameAbbrevation(appName));

			// Create file.
			final File existence = new File(appDataFile);
			// A failed createNewFile is only logged; the exists check below then skips the backup.
			if (!existence.exists()) {
				try {
					boolean result = existence.createNewFile();
					LOG.f(TAG, " created ?"+result);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(mIsStuck) {
				LOG.f(TAG, "BackupManager is stuck");
			} else if (existence.exists()) {
				// One-element array because the anonymous Runnable can only capture final locals
				// but must report its outcome back to this thread.
				final int[] res = new int[1];
				res[0] = RES_INIT;
				final long ts = SystemClock.elapsedRealtime();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						FileOutputStream fos = null;
						ParcelFileDescriptor fd = null;
						try {
							fos = new FileOutputStream(existence);
							// The duplicated descriptor is what the backup call writes through;
							// both it and the stream are closed in finally, after the call
							// returns.
							fd = ParcelFileDescriptor.dup(fos.getFD());
							ReflectionUtil.backupAppData(mContext, fd, new String[]{packageName}, "1234", PRIVILEGE_BACKUP_IGNORE_ALLOW_BACKUP);
						} catch (Exception e) {
							LOG.e(TAG, "data backup failed" +" - package name : "+packageName);
							e.printStackTrace();
							res[0] = RES_FAIL;
						} finally {
							try {
								if (fos!=null ) {
									fos.close();
								}
								if (fd!=null) {
									fd.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// The outcome is published only after both descriptors are closed, so the
						// polling loop never sees success while the file is still open.
						if (res[0] != RES_FAIL) {
							res[0] = RES_SUCCESS;
						}
					}
				});
				t.start();

				// Polls every 100 ms; interrupts are swallowed so only the outcome or the 5 * 60 *
				// 1000 = 300000 ms limit ends the wait.
				while (res[0] == RES_INIT) {
					try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
					}
					if (SystemClock.elapsedRealtime() - ts > 5*60*1000) {
						res[0] = RES_FAIL;
						LOG.f(TAG, BNRUtils.getPackageAbbrevation(packageName, "\\.") + "  - 5MIN timeout occurs!");
						LOG.d(TAG, packageName + "  - 5MIN timeout occurs!");
						// The worker thread is not stopped, so the flag makes later calls skip
						// data backup instead of starting another blocked thread.
						mIsStuck = true;
						break;
					}
				}
				if (res[0] != RES_SUCCESS) {
					return null;
				}
				path.add(appDataFile);
			}
		} else {
			LOG.f(TAG, "[No WhiteList Entry for] : " +BNRUtils.getPackageAbbrevation(packageName, "\\.") );
		}
		
		return path;
	}

	/**
	 * Restores one package's data from a tar file on a worker thread named restorePackages, with
	 * the same 100 ms polling and 300000 ms limit as makeAPKObject. It returns true when data
	 * support is off or a previous call got stuck, since nothing is attempted then. It returns
	 * false for a null path, a failed restore or a timeout.
	 */
	private boolean restoreAppData(final String datafile) {
		boolean ret = true;
		if(isSupportAppData && mIsStuck) {
		    LOG.f(TAG, "BackupManager is stuck");
		    return ret;
		}
		if(isSupportAppData) {
            if(datafile != null) {
		final int[] res = new int[1];
		res[0] = RES_INIT;
		final long ts = SystemClock.elapsedRealtime();
                Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
			    File dataFile = new File(datafile);
			    ParcelFileDescriptor fd = null;
			    try {
				// A missing file makes open throw FileNotFoundException, which is caught below and
				// turns into a false result.
				fd = ParcelFileDescriptor.open(dataFile, ParcelFileDescriptor.MODE_READ_ONLY);
				ReflectionUtil.restoreAppData(mContext, fd, "1234");
			    } catch (Exception e) {
				e.printStackTrace();
				LOG.e(TAG, "app data restore failed");
				res[0] = RES_FAIL;
			    } finally {
				if(fd != null) {
				    try {
					fd.close();
				    } catch (IOException e) {
					e.printStackTrace();
				    }
				}
			    }
			    // RES_SUCCESS is set only after the descriptor is closed, mirroring the backup
			    // thread.
			    if (res[0] != RES_FAIL) {
                		    LOG.i(TAG, "app restore success");
				    res[0] = RES_SUCCESS;
				}
			}
		}, "restorePackages");
		t.start();

		while (res[0] == RES_INIT) {
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
			}
			// 5 * 60 * 1000 = 300000 ms; on expiry mIsStuck is set so every later restore call
			// returns true at once.
			if (SystemClock.elapsedRealtime() - ts > 5*60*1000) {
				res[0] = RES_FAIL;
				LOG.f(TAG, " - 5MIN timeout occurs!");
				mIsStuck = true;
				break;
			}
		}
		ret = (res[0] == RES_SUCCESS);
            } else {
            	LOG.f(TAG, "data file is null");
            	return false;
            }
        }
		return ret;
	}
		
    /**
     * Method used to start
     * 1. restoring apps layout for secure folder 
     * 2. installing apks provided for restore 
     */
	public boolean startRestore() {
		LOG.f(TAG, "startRestore()");
		// Clears the previous run's app list, failed list and current app name so results do not
		// carry over between restores.
		clearList();

		if (isSupportAppData) {
			// Data for apps that are already installed is restored first, before any install
			// starts.
			appDatarestoreForAlreadyInstalledApps();
		}

		// The flag in MetaManager keeps a second restore from running the layout and install steps
		// while one is in progress; such a call still returns true.
		if(!mMetaManager.isAppLayoutRestoreInProgress()){
			mMetaManager.setAppLayoutRestoreInProgress(true);
			//check for secure folder icon layout
			boolean isAppLayout = isAppLayoutPresent();
			if (isAppLayout) {
				LOG.f(TAG, "Icon Layout file ispresent");
				boolean request = startAppLayoutRestore();
				// Only an explicit -1 from the peer aborts; a timeout, where broadcast_result is
				// still 100, continues with the installs.
				if (!request && broadcast_result == -1) {
					mMetaManager.setAppLayoutRestoreInProgress(false);
					return false;
				}
			}

			// The order matters: existing user-0 packages first, then downloaded APKs, which also
			// deletes the cached APKs and tar files. The completion broadcast follows, and the
			// failed list is computed last so it sees every install.
			installExistingPackage();
			installDownloadPackage(BNRUtils.CLOUD_CACHE_PATH);
			sendAppRestoreCompleteIntent();
			setFailedAppsList();
			mMetaManager.setAppLayoutRestoreInProgress(false);
		}
		return true;
	}

    /**
     * Records, by app name, each package from the restore response that is still not installed
     * after all install steps.
     */
    private void setFailedAppsList() {
		if (appListFromSecureFolder != null && !appListFromSecureFolder.isEmpty()) {
			for(Map.Entry<String,String> entry : appListFromSecureFolder.entrySet()) { 
				String packageName = entry.getKey();
				if(!mMetaManager.isInstalledApplication(packageName)){
					mMetaManager.setFailedAppsRestoreList(appListFromSecureFolder.get(packageName));
					LOG.f(TAG, "[setFailedAppsList]package not installed. App name: - " + BNRUtils.getAPPNameAbbrevation(appListFromSecureFolder.get(packageName)));
					LOG.f(TAG, "[setFailedAppsList]package Name : "+BNRUtils.getPackageAbbrevation(packageName, "\\."));
				} else
					LOG.f(TAG, "setFailedAppsList package is Installed " +BNRUtils.getPackageAbbrevation(packageName, "\\."));
			}
		}
    }

    /**
     * getFailedAppsRestoreList is cleared in place, so the list object kept by MetaManager must be
     * mutable.
     */
    private void clearList() {
		appListFromSecureFolder.clear();
		mMetaManager.getFailedAppsRestoreList().clear();
		mMetaManager.setCurrentRestoringApp(null);
    }

	/**
	 * True only when the first row of the downloaded layout query has a temp_path that exists on
	 * disk; an empty cursor or a null path gives false.
	 */
	private boolean isAppLayoutPresent(){
		boolean isPresent = false;
		Cursor c = DBHelper.getInstance(mContext).getDownloadedAppLayoutFile();
		if(c != null) {
			if (c.moveToFirst()) {
				String tempPath = c.getString(c.getColumnIndex("temp_path"));
				if (tempPath != null) {
					File appLayoutFile = new File(tempPath);
					if (appLayoutFile != null && appLayoutFile.exists()) {
						isPresent = true;
                                	}else {
						LOG.f(TAG, "applayoutfile is null or not exists");
					}
				} else {
					LOG.f(TAG, "applayoutfile temp path is null");
				}
			}
			c.close();
		}
		return isPresent;
	}

	/**
	 * For each package that MetaManager lists for data-only restore, calls restoreAppData on
	 * CLOUD_CACHE_PATH_INTERNAL + package + ".tar". A missing file is only logged; restoreAppData
	 * then fails to open it.
	 */
	private void appDatarestoreForAlreadyInstalledApps(){
         LOG.f(TAG, "Packages List For AppDataRestore count: " +MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getPackagesListForAppDataRestore().size());
         for(String packageName : MetaManager.getInstance(KnoxBNRApplication.getAppContext()).getPackagesListForAppDataRestore()){
            String dataFilePath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + packageName + ".tar";
			if(dataFilePath!=null) {
					File appDataFile = new File(dataFilePath);
               if(!appDataFile.exists())
						   LOG.d(TAG, "appDataFile doesn't exists");
					LOG.f(TAG, "appDatarestoreForAlreadyInstalledApps(), dataFile Path: " +BNRUtils.getPackageAbbrevation(packageName, "\\."));
					restoreAppData(dataFilePath);
           	}
        }
	}

    /**
     * Installs every file ending in .apk (case-insensitive) in the given directory. The package
     * name comes from the file name without its extension, so "com.example.app.apk" is taken as
     * com.example.app. Packages rejected by policy, or for which checkIsTarget is true, are
     * skipped. The cached APKs and tar data are then removed and true is returned whatever
     * happened.
     */
    private boolean installDownloadPackage(String path) {
		File temp = new File(path);
		if(temp != null && temp.exists() && temp.isDirectory()){
			File[] files  = temp.listFiles(new FileFilter(){
			     
			     public boolean accept(File file) {
			        String fileName = file.getName();
				if(!TextUtils.isEmpty(fileName) && getFileExtension(file.getName()).equalsIgnoreCase("APK")) {
			        return true;
			      }
			      return false;
			    }
			});
			if(files != null) {
				LOG.f(TAG, "[Download Count] ? "+files.length);
				for(File file : files){
					// Check - Data file for the apk 
					String dataFilePath = null;
					if (file != null) {
						if(isSupportAppData){
							// The matching tar is found through the file name as well, so an APK
							// renamed from its package name loses its data.
							dataFilePath = getDataFilePath(file.getPath());
						}

						String pkgName =  getPackageName(file.getPath());
						if( pkgName!= null && isInstallableAppInContainer(pkgName)){
							boolean condition = checkIsTarget(pkgName,file.getPath());
							if(!condition){
								installPackage(file, dataFilePath);
							}
						}else{
							LOG.f(TAG, "[installDownloadPackage] package can't be installable in container");
						}
					}
				}
			}
		}
		// The fixed cache paths are cleaned, not the path argument, so callers passing another
		// directory still clear these.
		cleanupKnoxRestore(BNRUtils.CLOUD_CACHE_PATH);
		deleteAppData(BNRUtils.CLOUD_CACHE_PATH_INTERNAL);
		return true;
	}
	
	private void sendAppRestoreCompleteIntent(){
		Intent intent = new Intent();
        intent.setAction(KIES_SECURE_FOLDER_INTENT_COMPLETE_RESTORE_APPS);
        intent.putExtra(PATH_EXTRAS,BNRUtils.CLOUD_CACHE_PATH);
		intent.putExtra(SOURCE_EXTRAS, mContext.getPackageName());
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped apps get the broadcast, and
        // FLAG_RECEIVER_FOREGROUND raises its delivery priority.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES | Intent.FLAG_RECEIVER_FOREGROUND);//268435456 + 32 
		mContext.sendBroadcast(intent,"com.samsung.knox.bnr.permission.ACCESS");
		LOG.f(TAG, "send restore complete broadcast to settings team for app file");
        
	}

	/**
	 * Returns CLOUD_CACHE_PATH_INTERNAL + package + ".tar" only when that file exists, otherwise
	 * null; an empty path or a name equal to "" or "null" also gives null.
	 */
	private String getDataFilePath(String apkPath)
	{
		String dataFilePath = null;
		if (apkPath != null && !apkPath.isEmpty()) {				
			String pkgName = getPackageName(apkPath);
			if(pkgName != null && !"".equalsIgnoreCase(pkgName) && !"null".equalsIgnoreCase(pkgName)){
				File appDataFile = new File(BNRUtils.CLOUD_CACHE_PATH_INTERNAL + pkgName + ".tar");
				if (!appDataFile.exists()) {
					LOG.f(TAG, "[Data File Exist ] ? No");
				} else {
					dataFilePath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + pkgName + ".tar";
				}
			}				
		}
		return dataFilePath;
	}
	
	/**
	 * Installs one APK file for the current user through the reflective package service. It
	 * reports its label as the app being restored and waits up to INSTALLATION_WAIT_TIME on the
	 * observer's monitor. The data tar is restored only when the result is INSTALL_SUCCEEDED.
	 * Reflection and remote failures are printed and the method returns normally.
	 */
	private void installPackage(File apk, String datapath) {
		PackageInstallObserver obs = new PackageInstallObserver();
		try {

			LOG.f(TAG, "[Install Started] ? "+BNRUtils.getPackageAbbrevation(apk.getPath(), "/"));
			LOG.i(TAG, "[Install Started] ? "+apk.getPath());
			String appName = getAppNameFromPackage(apk.getPath());
			// Archives whose label cannot be read give an empty name and send no progress
			// response.
			if(!appName.isEmpty()) {
			    sendRestoringDataResponse(appName);
			}
			// Field values are read by name at runtime and OR-ed so the install both skips
			// verification and replaces an existing package.
			int installFlags = PackageManagerReflection.getIntegerFieldValue("INSTALL_SKIP_VERIFICATION")
					| PackageManagerReflection.getIntegerFieldValue("INSTALL_REPLACE_EXISTING");
			IPackageManagerReflection.installPackageAsUser(ServiceManagerReflection.getService("package"),
					Uri.fromFile(apk).getPath(), obs, installFlags,
					mContext.getPackageName(), ReflectionUtil.getMyUserId());
			// Waiting inside the monitor pairs with notifyAll in onPackageInstalled, which must
			// also hold this monitor to publish finished and result.
			synchronized (obs) {
				while (!obs.finished) {
					try {
						obs.wait(INSTALLATION_WAIT_TIME);
						// Setting finished after the first wait means the loop waits only once, so
						// a missing callback ends the wait after 180000 ms instead of looping.
						obs.finished = true;
						if(obs.result == PackageManager.INSTALL_SUCCEEDED){
							LOG.f(TAG,"obs.result is success: Restoring app data");
							 restoreAppData(datapath);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						// The APK is deleted after the wait whatever the install result, so a
						// failed install cannot be retried from this file.
						boolean result = apk.delete();
						LOG.f(TAG, " Apk file deleted ? "+ result);
					}
				}
			}
		} catch (RemoteException | ClassNotFoundException | NoSuchFieldException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			e.printStackTrace();
		}
		// Logs 998 when the observer never received a callback.
		LOG.f(TAG, "Package Installed return code is "
						+ obs.result);
	}
	
	/**
	 * Makes a package already installed on the device available to the current user instead of
	 * installing from a file. It then restores the package's data when data support is on and a
	 * tar path was found. On any reflective or remote error the data restore is skipped.
	 */
	private void installPackageformUserZero(String packageName, String dataPath)
	{
		try {
			LOG.f(TAG, "[Install Started] ? "+BNRUtils.getPackageAbbrevation(packageName, "\\."));
			LOG.i(TAG, "[Install Started] ? "+packageName);
			IPackageManagerReflection.installExistingPackageAsUser(
					ServiceManagerReflection.getService("package"), packageName,ReflectionUtil.getMyUserId());
			LOG.f(TAG, "[Install finished] ? "+BNRUtils.getPackageAbbrevation(packageName, "\\."));
			LOG.i(TAG, "[Install finished] ? "+packageName);
			// Copy Data as well
			if(isSupportAppData){
				if(dataPath != null) {
					LOG.f(TAG, "[Restore Data ] path ? "+BNRUtils.getPackageAbbrevation(dataPath, "/"));
					restoreAppData(dataPath);
				}else{
					LOG.f(TAG, "[Restore Data ] path ? is Null");
				}
			}
		} catch (RemoteException | ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				LOG.f(TAG, "[Install User 0 package] ? Error"+ BNRUtils.getPackageAbbrevation(packageName, "\\."));
			e.printStackTrace();
		}
	}

	/**
	 * Walks the APK paths MetaManager collected from user 0. It reads each package name from the
	 * archive manifest, unlike installDownloadPackage which uses the file name. It finds the data
	 * tar through the source-path map. Packages that pass the policy and checkIsTarget checks are
	 * installed through installPackageformUserZero.
	 */
	private void installExistingPackage()
	{
		LOG.f(TAG, " [APK to Install] From User 0 ? "+mMetaManager.getApkPathList().size());		
		for (String file : mMetaManager.getApkPathList()) {
			String dataFilePath = null;
			if(isSupportAppData){
				dataFilePath = getDataFileForGivenApk(file);
			}
			LOG.i(TAG, "[installExistingPackage ] file: "+file);			
			// get package name from APK
			
			String pkgName = getPackageInfo(file);
			// A path that no longer exists or cannot be parsed gives a null name, which
			// isInstallableAppInContainer rejects.
			if(isInstallableAppInContainer(pkgName)){
				boolean condition = checkIsTarget(pkgName,file);
				if(!condition){
					String appName = getAppNameFromPackage(file);
					if(!appName.isEmpty()) {
					   sendRestoringDataResponse(appName);
					}
					installPackageformUserZero(pkgName, dataFilePath);
				}
				else{
					LOG.f(TAG, "[installExistingPackage] can't install in container as per policy");
				}		
			}
		}
	}
	
	/**
	 * Records the app as currently restoring in MetaManager and sends response code 219 with the
	 * name under "appName"; static so it works without an instance.
	 */
	public static void sendRestoringDataResponse(String appName){
		MetaManager.getInstance(KnoxBNRApplication.getAppContext()).setCurrentRestoringApp(appName);
		Bundle b = new Bundle();
		b.putString("appName", appName);
		BNRManager.getInstance(KnoxBNRApplication.getAppContext()).sendResponse(219, b);
	}
	
    /**
     * Reads an uninstalled archive's label; sourceDir and publicSourceDir must point at the
     * archive, or loadLabel cannot reach its resources. Returns an empty string when the archive
     * cannot be parsed.
     */
    private String getAppNameFromPackage(String apkPath)
    {
        String appName = "";        
        try {
		PackageManager pm = mContext.getPackageManager();
                PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
		if(pi == null) {
			LOG.f(TAG, "package info is null");
			appName = "";
		} else {
		        pi.applicationInfo.sourceDir = apkPath;
			pi.applicationInfo.publicSourceDir = apkPath;
				appName = pi.applicationInfo.loadLabel(pm).toString();
		}
	} catch(NullPointerException e) {
		LOG.e(TAG, "Exception: " + e.getMessage());
	}
        return appName;
    }

	/**
	 * Returns the package name declared in the archive's manifest, or null when the path is null,
	 * missing or unparsable.
	 */
	private String getPackageInfo(String path) {
		String pkgName = null;
		if (path != null) {
			File outFile = new File(path);
			if (outFile != null && outFile.exists()) {
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageArchiveInfo(Uri
						.fromFile(outFile).getPath(), 0);
				if (pkgInfo != null) {
					pkgName = pkgInfo.packageName;
				}
			} else {
				LOG.i(TAG, "userZeroPath doesnt exists");
			}
		}
		return pkgName;
	}

	/**
	 * Reverse lookup in MetaManager's map: the first key whose value equals the APK path names the
	 * tar, giving CLOUD_CACHE_PATH_INTERNAL + key + ".tar"; the file's existence is not checked
	 * here.
	 */
	private String getDataFileForGivenApk(String value) {
		String dataFilePath = null;
		HashMap<String, String> pkgInfo = mMetaManager.getApkSourcePath();
		if (pkgInfo != null) {
			for (Map.Entry<String, String> entry : pkgInfo.entrySet()) {
				if (value.equals(entry.getValue())) {
					String key = entry.getKey();
					dataFilePath = BNRUtils.CLOUD_CACHE_PATH_INTERNAL + key
							+ ".tar";
					break;
				}
			}
		}
		return dataFilePath;
	}
	
	/**
	 * Strips the directory and the last extension, so "/cache/com.example.app.apk" becomes
	 * "com.example.app".
	 */
	private String getPackageName(String apkPath)
	{		
		String fileName = BNRUtils.getFileNameFromPath(apkPath);
		if(fileName == null){
			return null;
		}
		return fileName.substring(0, fileName.lastIndexOf('.'));
	}
	
	/**
	 * Text after the last dot; "a.b.APK" gives "APK". A name with no dot, or whose only dot is
	 * first such as ".apk", gives "" because i must be above 0.
	 */
	public String getFileExtension(String fileName)
	{
		String extension = "";
		int i = fileName.lastIndexOf('.');

		if (i > 0) {
		    extension = fileName.substring(i+1);
		}
		return extension;
	}

	/**
	 * Bridges the asynchronous install callback to installPackage. result holds 998 until the
	 * callback sets the real return code. finished and result are written under this object's
	 * monitor, the same one installPackage waits on.
	 */
	private class PackageInstallObserver extends IPackageInstallObserver2.Stub {
		int result = 998;
		boolean finished;

		@Override
		public void onUserActionRequired(Intent intent) throws RemoteException {
			LOG.f(TAG, " [onUserActionRequired]");
		}

		@Override
		public void onPackageInstalled(String basePackageName, int returnCode,
				String msg, Bundle extras) throws RemoteException {

			synchronized (this) {
				finished = true;
				LOG.f(TAG, "[onPackageInstalled] ? "+ BNRUtils.getPackageAbbrevation(basePackageName, "\\."));
				LOG.d(TAG, "[onPackageInstalled] ? "+ basePackageName+" Code ? "+returnCode);
				result = returnCode;
				// Wakes installPackage from its timed wait as soon as the result is known.
				notifyAll();
			}
		}
	}
	
	/**
	 * Deletes the .apk files directly inside the directory, matched case-insensitively;
	 * subdirectories and other files are left, and each failed delete is only logged.
	 */
	public void cleanupKnoxRestore(String path) {
		File temp = new File(path);
		if (temp.exists() && temp.isDirectory()) {
    		File[] files  = temp.listFiles(new FileFilter(){
		     
			     public boolean accept(File file) {
				String fileName = file.getName();
				if(!TextUtils.isEmpty(fileName) && getFileExtension(file.getName()).equalsIgnoreCase("APK")) {
					return true;
				}
				return false;
			    }
		    });
			if (files != null) {
				for (File file : files) {
					if (file.delete()) {
						LOG.i(TAG, "file " + file.getName() + " deletion success");
					} else {
						LOG.i(TAG, "file " + file.getName() + " deletion failed");
					}
				}
	        	}
		}
    }
    
	/**
	 * Deletes every .tar file in the directory and then the directory itself. File.delete fails on
	 * a non-empty directory, so the directory stays whenever other files remain.
	 */
	public void deleteAppData(String dirPath){
		File temp = new File(dirPath);
		if(temp.exists()){
			LOG.d(TAG, "Temp exisits");
			File[] files  = temp.listFiles();
			if(files != null && files.length > 0){
				for (File file : files) {
			     	if(getFileExtension(file.getName()).equalsIgnoreCase("tar")) {
					if(file.delete()){
						LOG.d(TAG, "File Deleted- "+file.getName());
					}else{
						LOG.d(TAG, "File Deletion failed- "+file.getName());
					}
					}
				}
			}
			boolean result = temp.delete();
			LOG.d(TAG, "Temp exisits::Delete:" + result);
		}else{
			LOG.d(TAG, "No Temp exisits");
		}
	}
	
    /**
     * Decides whether a package may be placed in this user. Null, empty or "null" names are
     * refused, and so is any name when the disallowed list is null. A name in the disallowed or
     * MDM list is refused, while one in the approved or policy-allowed list is accepted. Otherwise
     * the app's metadata and flags decide, and an unknown app is accepted.
     */
    public boolean isInstallableAppInContainer(String pkgName) {
    		LOG.f(TAG, "[isInstallableAppInContainer] package Name: "+ BNRUtils.getPackageAbbrevation(pkgName, "\\."));

		boolean allowed = false;
    		if (pkgName != null && !"".equalsIgnoreCase(pkgName) && !"null".equalsIgnoreCase(pkgName)) {
			boolean isBackup = false;
			// An action of -1 is taken as backup, which changes the user whose app info is read
			// below.
			if (mMetaManager.getAction() == -1) {
				isBackup = true;
			    LOG.f(TAG, "isBackup  " + isBackup);
			}
    			List<String> disAllowedPkgs = ReflectionUtil.getDisallowedPackagesByPolicy();
			if (disAllowedPkgs != null) {
				for (String pkg : disAllowedPkgs) {
					// Matching is case-insensitive in every list checked here.
					if (pkg.equalsIgnoreCase(pkgName)) {
   							LOG.f(TAG, "package is in disallowed list: "+BNRUtils.getPackageAbbrevation(pkgName, "\\."));
						return false;
    					}
    				}

				String[] mdmPackages = ReflectionUtil.getmdmPackages();
				if(mdmPackages != null) {
					for (String pkg : mdmPackages) {
						if(pkg != null && pkg.equalsIgnoreCase(pkgName)) {
			                	LOG.f(TAG, "package is in mdmPackages list: "+ BNRUtils.getPackageAbbrevation(pkgName, "\\."));
							return false;
						}
					}
				}

				boolean isApproved = false;
    				String[] approvedPkgs = ReflectionUtil.getContainerApprovedPackagesList();
				if (approvedPkgs != null) {
					for (String pkg : approvedPkgs) {
						if(pkg != null && pkg.equalsIgnoreCase(pkgName)) {
    						LOG.f(TAG, "package is in approved list: "+ BNRUtils.getPackageAbbrevation(pkgName, "\\."));
							isApproved = true;
    					}
    				}
    			}

				// Approval from either list skips all metadata and flag checks below.
				if (!isApproved) {
					List<String> allowedPkgs = ReflectionUtil.getAllowedPackagesByPolicy();
					if (allowedPkgs != null) {
    					for (String pkg : allowedPkgs) {
							if(pkg != null && pkg.equalsIgnoreCase(pkgName)) {
				    			LOG.f(TAG, "package is in allowed list: "+BNRUtils.getPackageAbbrevation(pkgName, "\\."));
					    		isApproved = true;
					    	}
					}
				    } 
				}	

				if (!isApproved) {	
                        LOG.f(TAG, "getApplicationInfoAsUser: pkg name "+BNRUtils.getPackageAbbrevation(pkgName, "\\."));
						// During backup the app is looked up in this user, otherwise in user 0,
						// where the packages to be restored are expected to be installed.
						ApplicationInfo appInfo = ReflectionUtil.getApplicationInfoAsUser(pkgName, isBackup ? ReflectionUtil.getMyUserId() : 0);
						if (appInfo != null) {
							Bundle b = appInfo.metaData;
							boolean isOnlyForOwner = false;
							if (b != null) {
								isOnlyForOwner = b.getBoolean(METADATA_MULTIUSER_INSTALL_ONLY_OWNER, false);
							}
							if (b != null && isOnlyForOwner) {
								LOG.d(TAG, "isOnlyForOwner() true - "+pkgName);
								return false;
							}
							// VR apps are not installed in the container
							String vrApplicationMode = null;
							if (b != null) {
                                       				vrApplicationMode = b.getString(
                                                               		METADATA_VR_APPLICATION_MODE, null);
                               				}

							// Both vr_only and dual apps are refused, so any app declaring either
							// VR mode stays out.
							if (vrApplicationMode != null && (METADATA_VR_MODE_VR_ONLY.equals(vrApplicationMode) || METADATA_VR_MODE_DUAL.equals(vrApplicationMode))) {
					                    LOG.d(TAG, "isVrApp true - " + BNRUtils.getPackageAbbrevation(pkgName,"\\."));
                                    	return false;
                               		}
							// System and updated system apps are refused here as well, which also
							// covers restore paths that never pass through getAppBnrPackageInfo.
							if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
								LOG.d(TAG, "FLAG_SYSTEM");
								return false;
							}
						} else {
							LOG.f(TAG, "appInfo null");
						}
					} 
				allowed = true;
			} else 
				LOG.f(TAG, "disAllowedPkgs is null");
		}
		return allowed;
	}
		
	/**
	 * Handles the peer's backup and restore responses. Replies whose SOURCE is not this package
	 * are ignored and do not release the latch. A matching reply stores RESULT, which defaults to
	 * 100 when absent, in broadcast_result. A restore reply of -1 sets error status 327; any other
	 * restore reply replaces the app list and parses it. The latch is counted down for both
	 * actions.
	 */
	private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctxt, Intent intent) {
			String action = intent.getAction();
			LOG.f(TAG, "received response from" + action);			

			if (action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_BACKUP_APPS) ||
				action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_APPS)) {
				// ERR_CODE and REQ_SIZE are read only for the log line below.
				int result = intent.getIntExtra(RESULT, 100);
				int err_code = intent.getIntExtra(ERR_CODE,100);
				int req_size = intent.getIntExtra(REQ_SIZE,100);
				String source = intent.getStringExtra(SOURCE_EXTRAS);
				String finResult = "RESULT:" + result
						+ " ERR_CODE:" + err_code
						+ " REQ_SIZE:" + req_size
						+ " SOURCE:" + source;
				LOG.f(TAG, finResult);	
				if (source == null || !source.equals(mContext.getPackageName())) {
					return;
				}
				broadcast_result = result;
					
				if(action.equals(KIES_SECURE_FOLDER_INTENT_RESPONSE_RESTORE_APPS)){
					if(broadcast_result == -1){
						mMetaManager.setErrorStatus(327);
					}else{
						 // A missing APP_LIST extra makes set null, which saveRestoredAppsList
						 // checks before iterating.
						 APPBackup.set = (HashSet<String>) intent.getSerializableExtra("APP_LIST");
						saveRestoredAppsList();
					}
				}
				// Runs after broadcast_result and the app list are stored, so the waiting thread
				// sees them once await returns.
				latch.countDown();
			}
		}
	};
	
	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * caught so a call after a failed or repeated registration does not abort the caller.
	 */
	private void unregisterReceiver()
	{
		if (mStatusReceiver != null) {
			try {
				KnoxBNRApplication.getAppContext().unregisterReceiver(mStatusReceiver);
				LOG.f(TAG, "unregister the receiver");
			} catch (IllegalArgumentException e) {
			    e.printStackTrace();
			}
		}
	}
}
