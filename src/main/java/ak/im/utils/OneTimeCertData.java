package ak.im.utils;

import java.security.cert.X509Certificate;
import java.util.List;

import ak.im.module.AkeyChatX509PrivateCA;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/** Reads the enterprise's private CA once at start, off the main thread, and logs what it holds. */
public class OneTimeCertData {
    private static volatile boolean loaded;

    public static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        Observable.fromCallable(AkeyChatX509PrivateCA::getCertificates)
                .subscribeOn(Schedulers.io())
                .subscribe(OneTimeCertData::report, e -> Log.w("OneTimeCertData", "no private ca: " + e.getMessage()));
    }

    private static void report(List<X509Certificate> certs) {
        Log.i("OneTimeCertData", "private ca certificates: " + certs.size());
    }
}
