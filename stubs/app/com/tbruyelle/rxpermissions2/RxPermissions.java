// Stand-in for the RxPermissions library (not served): asks Android for runtime permissions
// through a headless fragment and emits the answer.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Emits true when every permission is granted. */
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /** Emits one Permission for all of them: granted only when each is. */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.defer(() -> {
            // With no permissions this stub emits granted, where RxPermissions throws
            // IllegalArgumentException.
            if (allGranted(permissions)) {
                return Observable.just(new Permission(String.join(", ", permissions), true));
            }
            FragmentManager manager = activity.getSupportFragmentManager();
            RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                manager.beginTransaction().add(fragment, TAG).commitNow();
            }
            PublishSubject<Permission> answer = PublishSubject.create();
            // A later request replaces this subject, so an earlier pending one never emits;
            // RxPermissions keeps a subject per permission.
            fragment.answer = answer;
            // This stub requests every permission again; RxPermissions requests only those not yet
            // granted.
            fragment.requestPermissions(permissions, RequestFragment.REQUEST_CODE);
            return answer.take(1);
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static class RequestFragment extends Fragment {
        static final int REQUEST_CODE = 42;
        PublishSubject<Permission> answer;

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (requestCode == REQUEST_CODE && answer != null) {
                answer.onNext(new Permission(String.join(", ", permissions), granted));
            }
        }
    }
}
