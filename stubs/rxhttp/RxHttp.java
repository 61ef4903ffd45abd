package rxhttp;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.*;

import okhttp3.*;

/** Stand-in for the RxHttp library: GET through OkHttp on the io threads. */
public class RxHttp {
    private static final OkHttpClient client = new OkHttpClient();
    private final String url;

    private RxHttp(String url) {
        this.url = url;
    }

    public static RxHttp get(String url) {
        return new RxHttp(url);
    }

    public <T> Observable<T> asClass(Class<T> type) {
        return Observable.fromCallable(() -> {
            try (Response response = execute()) {
                return new Gson().fromJson(response.body().charStream(), type);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<String> asDownload(String path, Scheduler scheduler, Consumer<Progress> progress) {
        return Observable.create(emitter -> {
            new File(path).getParentFile().mkdirs();
            try (Response response = execute(); InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(path)) {
                long total = response.body().contentLength(), done = 0;
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    emitter.onNext(new Progress((int) (done * 100 / total)));
                }
            }
            emitter.onNext(path);
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(scheduler).doOnNext(o -> {
            if (o instanceof Progress) progress.accept((Progress) o);
        }).ofType(String.class);
    }

    private Response execute() throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("HTTP " + response.code() + " for " + url);
        }
        return response;
    }

    /**
     * Progress here carries only the percentage, while RxHttp's Progress also reports the bytes
     * done and the total size.
     */
    public record Progress(int progress) {
        public int getProgress() {
            return progress;
        }
    }
}
