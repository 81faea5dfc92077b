/*
 * Application-wide singleton that holds the shared services other classes reach through
 * App.instance(): an inflater, a thread pool, an HTTP client, account live data, the app lock,
 * push information and, when storage allows, a backup store. onCreate builds all of these once per
 * process, so every getter returns null before it runs. The class also keeps small pieces of
 * process state that screens read and write, such as the initialized, foreground, camera-facing
 * and recreate flags. It shows one toast at a time by cancelling the previous one first, and it
 * uses a private preferences file to record whether the app has started before.
 */
package ru.valvaria.a2fa;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import java.io.File;
import java.lang.ref.WeakReference;

import ru.valvaria.a2fa.AppLock.AppLock;
import ru.valvaria.a2fa.backup.tools.BackupMediaStore;
import ru.valvaria.a2fa.data.AccountsLiveData;
import ru.valvaria.a2fa.http.HttpClient;
import ru.valvaria.a2fa.push.PushProcessingInformation;
import ru.valvaria.a2fa.push.ServicesSetter;
import ru.valvaria.a2fa.tools.ThreadPool;

public class App extends Application {
    /**
     * Assigned in onCreate; null until the system has created the application object.
     */
    private static App m_instance;
    private LayoutInflater m_layoutInflater;
    private ThreadPool m_threadPool;
    private File m_profileDir;
    private File m_externalProfileDir;
    private HttpClient m_httpClient;

    /**
     * A public flag shared across screens; ConfirmDeleteAccountDialog sets it back to false
     * whenever it is dismissed.
     */
    public boolean m_avoidDoubleClick;

    public boolean m_isConfirmDialogOpen;

    private AccountsLiveData m_accountsLiveData;
    private AppLock m_appLock;
    private BackupMediaStore m_backupStore;

    // PREFERENCES
    public static final String PREFERENCES_NAME = "A2FADefaultPreferences";
    private static final String FIRST_START_KEY = "firstStart";

    private PushProcessingInformation m_ppInfo;

    private boolean m_initialized;
    private boolean m_appIsInForeground;

    // SERVICES
    public static final String GOOGLE_SERVICE = "Google services";
    public static final String HUAWEI_SERVICE = "HMS Core";
    public static final String NO_SERVICE = "low api";
    /**
     * Filled from ServicesSetter in onCreate; isGoogleServiceWorked compares it with
     * GOOGLE_SERVICE.
     */
    private String m_serviceType;

    // FLAGS FOR CAMERA
    private boolean m_cameraFacing;
    /**
     * Raised by every setCameraFacing call and kept raised until cancelRecreateFlag, so a reader
     * can tell that the facing changed since it last cleared the flag.
     */
    private boolean m_recreateFlag;

    // TOAST
    private WeakReference<Toast> m_infoToast;

    public App() {
        m_initialized = false;
        m_appIsInForeground = false;
        m_isConfirmDialogOpen = false;
        m_avoidDoubleClick = false;
        m_serviceType = null;
        m_cameraFacing = true;
        m_recreateFlag = false;
        // Starts as an empty reference so both toast methods can call get() directly. Being weak,
        // it lets a finished toast be collected while still letting the next toast cancel one that
        // is still showing.
        m_infoToast = new WeakReference<>(null);
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so that instance() already returns this object for
        // everything created later in this method.
        m_instance = this;
        m_layoutInflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_threadPool = new ThreadPool();
        m_profileDir = getFilesDir();
        // When storage is unavailable, the external directory and the backup store stay null, so
        // callers of getExternalProfileDir and backupStore must handle null.
        if (BackupMediaStore.isStorageAvailable()) {
            m_externalProfileDir = Environment.getExternalStorageDirectory();
            m_backupStore = new BackupMediaStore();
        }
        m_httpClient = new HttpClient();
        m_accountsLiveData = new AccountsLiveData();
        m_serviceType = ServicesSetter.getServiceType();

        m_appLock = new AppLock();
        registerActivityLifecycleCallbacks(m_appLock.getActivityLifecycleCallbacks());
        m_ppInfo = new PushProcessingInformation(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate();
    }

    static public App instance() {
        return m_instance;
    }

    public boolean isInitialized() { return m_initialized; }
    public void setInitialized() { m_initialized = true; }

    public boolean isGoogleServiceWorked() { return m_serviceType.equals(GOOGLE_SERVICE); }

    public LayoutInflater layoutInflater() { return m_layoutInflater; }

    /**
     * A null resource means the files directory itself; otherwise the result is a child path, so
     * "backup" gives filesDir/backup. With createIfMissing set, a missing path is created together
     * with its parents, and null is returned if that fails. An existing path is returned as it is,
     * with no check that it is a directory.
     */
    public File getProfilePath(boolean createIfMissing, String resource) {
        File path;
        if (resource == null) {
            path = m_profileDir;
        } else {
            path = new File(m_profileDir, resource);
        }

        if (createIfMissing && !path.exists()) {
            return (path.mkdirs() ? path : null);
        } else {
            return path;
        }
    }

    public File getProfilePath(boolean createIfMissing) { return getProfilePath(createIfMissing, null); }

    public File getExternalProfileDir() { return m_externalProfileDir; }

    public ThreadPool threadPool() { return m_threadPool; }

    public HttpClient httpClient() { return m_httpClient; }

    public AccountsLiveData accountsLiveData() { return m_accountsLiveData; }

    public AppLock appLock() { return m_appLock; }

    public BackupMediaStore backupStore() { return m_backupStore; }

    /**
     * Runs on the main thread because toasts are created and shown there. The previous toast, info
     * or error, is cancelled first, so a new message replaces the old one instead of waiting
     * behind it.
     */
    public void showInfoToast(String text) {
        threadPool().runOnMainThread(() -> {
            Toast toast = m_infoToast.get();
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
            m_infoToast = new WeakReference<>(toast);
        });
    }

    public void showInfoToast(int resourceId) {
        threadPool().runOnMainThread(() -> {
            showInfoToast(getResources().getString(resourceId));
        });
    }

    /**
     * Builds a custom toast from the toast_error layout with the message, an error icon, and a
     * title that is set and made visible only when it is non-null. It shares m_infoToast with
     * showInfoToast, so either kind of toast cancels the other.
     */
    public void showErrorToast(String errorMessage, String errorTitle) {
        threadPool().runOnMainThread(() -> {
        Toast toast = m_infoToast.get();
        if (toast != null) {
            toast.cancel();
        }

        final View toastView = layoutInflater().inflate(R.layout.toast_error, null);

        ((TextView)toastView.findViewById(R.id.textToastError)).setText(errorMessage);

        if (errorTitle != null) {
            final TextView errorTitleView = toastView.findViewById(R.id.textToastErrorTitle);
            errorTitleView.setText(errorTitle);
            errorTitleView.setVisibility(View.VISIBLE);
        }

        final ImageView imageView = toastView.findViewById(R.id.imageToastError);
        imageView.setImageResource(R.drawable.ic_error);

        toast = new Toast(App.instance().getApplicationContext());
        // Only this one message gets the long duration; every other text uses the short one.
        if (errorMessage.equals(getString(R.string.no_safe_biometric_found))) {
            toast.setDuration(Toast.LENGTH_LONG);
        } else {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.setView(toastView);
        toast.show();

        m_infoToast = new WeakReference<>(toast);
    });
    }

    public PushProcessingInformation pushProcessingInfo() { return m_ppInfo; }

    public void appSwitchedToForeground() { m_appIsInForeground = true; }
    public void appSwitchedToBackground() { m_appIsInForeground = false; }
    public boolean getAppIsInForeground() { return m_appIsInForeground; }

    /**
     * Uses the camera2 service from API 21 and the older Camera API below that, returning true at
     * the first front-facing lens. On the camera2 path, any exception while listing or querying
     * cameras gives false.
     */
    public boolean hasFrontCameraPresent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
            try {
                final String[] cameraIdList = manager.getCameraIdList();
                for (String cameraId : cameraIdList) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isCameraFacing() {
        return m_cameraFacing;
    }

    public void setCameraFacing(boolean cameraFacing) {
        m_recreateFlag = true;
        m_cameraFacing = cameraFacing;
    }

    public void cancelRecreateFlag() {
        m_recreateFlag = false;
    }

    public boolean isRecreate() {
        return  m_recreateFlag;
    }

    /**
     * Returns true while the key has never been written, so a fresh install counts as a first
     * start until putNotFirstStartPrefs stores false.
     */
    public boolean isFirstStart() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(FIRST_START_KEY, true);
    }

    public void putNotFirstStartPrefs() {
        // apply writes to disk asynchronously, but a later isFirstStart in the same process
        // already reads false from the in-memory preferences.
        getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(FIRST_START_KEY, false).apply();
    }
}
