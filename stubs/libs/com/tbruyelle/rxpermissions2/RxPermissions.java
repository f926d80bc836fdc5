// Stands in for RxPermissions (com.github.tbruyelle:rxpermissions, JitPack only): what is granted
// answers at once; what is not is asked of the host (Activity.requestPermissions, through a headless
// fragment as the library does) and answered with the host's answer.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).toList().map(list -> {
            for (Permission p : list) {
                if (!p.granted) return false;
            }
            return true;
        }).toObservable();
    }

    /** One Permission for each permission, in order. */
    public Observable<Permission> requestEach(String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                if (!isGranted(name)) missing.add(name);
            }
            if (missing.isEmpty()) {
                return Observable.fromArray(permissions).map(name -> new Permission(name, true));
            }
            PublishSubject<Map<String, Boolean>> answer = fragment().ask(missing.toArray(new String[0]));
            return answer.take(1).flatMap(asked -> Observable.fromArray(permissions).map(name ->
                    new Permission(name, asked.containsKey(name) ? asked.get(name) : isGranted(name))));
        });
    }

    private boolean isGranted(String name) {
        return ContextCompat.checkSelfPermission(activity, name) == PackageManager.PERMISSION_GRANTED;
    }

    private AskFragment fragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        AskFragment f = (AskFragment) fm.findFragmentByTag(TAG);
        if (f == null) {
            f = new AskFragment();
            fm.beginTransaction().add(f, TAG).commitNowAllowingStateLoss();
        }
        return f;
    }

    /** Asks the host for permissions and hands on its answer. */
    public static class AskFragment extends Fragment {
        private PublishSubject<Map<String, Boolean>> pending;

        /**
         * Only one request can be pending here, because each call replaces the pending subject, so
         * a caller still waiting when a second request starts never gets an answer. RxPermissions
         * works otherwise: it keeps one subject per permission name and reuses it for a permission
         * that is already being asked.
         */
        PublishSubject<Map<String, Boolean>> ask(String[] permissions) {
            pending = PublishSubject.create();
            requestPermissions(permissions, REQUEST_CODE);
            return pending;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            if (requestCode != REQUEST_CODE || pending == null) return;
            Map<String, Boolean> asked = new HashMap<>();
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                asked.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            PublishSubject<Map<String, Boolean>> p = pending;
            pending = null;
            p.onNext(asked);
            p.onComplete();
        }
    }
}
