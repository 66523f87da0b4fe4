package ch.eldeza.intervalmusiccompositor.about;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.e_2;

import ch.eldeza.intervalmusiccompositor.R;

import f.a.d_2;

import java.io.IOException;
import java.io.InputStream;

public class ChangelogActivity extends e_2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);

        setupActionBar();

        showChangelog();
    }

    /**
     * A read failure does not end the activity. The error string and the exception message are
     * shown in the web view instead.
     */
    private void showChangelog() {
        WebView webView = (WebView) findViewById(R.id.change_log_web_view);
        String content;
        try {
            content = renderMarkdown(readChangelog());
        } catch (IOException e) {
            content = getResources().getString(R.string.about_change_log_error) + " " + e.getMessage();
        }
        // Content is loaded as UTF-8 HTML with no base URL and no history URL.
        webView.loadDataWithBaseURL(null,
                content,
                "text/html",
                "utf-8", null);
    }

    private String readChangelog() throws IOException {
        InputStream inputStream = getResources().openRawResource(R.raw.changelog);
        // The buffer length is whatever available() reports, and a single read call is expected to
        // fill it.
        byte[] buffer = new byte[inputStream.available()];
        // A read that returns 0 bytes raises IOException, which showChangelog turns into the error
        // text.
        if (inputStream.read(buffer) != 0) {
            inputStream.close();
            return new String(buffer);
        } else {
            throw new IOException("File contains no data.");
        }
    }

    private String renderMarkdown(String text) {
        d_2 md = new d_2();
        return md.J(text);
    }

    private void setupActionBar() {
        if (F() != null) {
            F().s(true);
        }
    }
}
