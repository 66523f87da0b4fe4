/*
 * Shows the changelog by reading a raw resource, turning its Markdown into HTML with
 * MarkdownProcessor and loading the result into a WebView. If reading fails, the page shows the
 * localized error text followed by the exception message.
 */
package ch.eldeza.intervalmusiccompositor.about;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import ch.eldeza.intervalmusiccompositor.R;

import org.markdownj.MarkdownProcessor;

import java.io.IOException;
import java.io.InputStream;

public class ChangelogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changelog);

        setupActionBar();

        showChangelog();
    }

    private void showChangelog() {
        WebView webView = findViewById(R.id.change_log_web_view);
        String content;
        try {
            content = renderMarkdown(readChangelog());
        } catch (IOException e) {
            // A failed read still fills the WebView, with the error text in place of the
            // changelog.
            content = getResources().getString(R.string.about_change_log_error) + " " + e.getMessage();
        }
        // Passing a null base URL and UTF-8 as the encoding loads the HTML string straight into
        // the view.
        webView.loadDataWithBaseURL(null,
                content,
                "text/html",
                "utf-8", null);
    }

    private String readChangelog() throws IOException {
        InputStream inputStream = getResources().openRawResource(R.raw.changelog);
        // The buffer is sized from available() and filled by one read call. If the resource is
        // empty, the buffer has length 0, read returns 0 and an IOException is thrown.
        byte[] buffer = new byte[inputStream.available()];
        if (inputStream.read(buffer) != 0) {
            inputStream.close();
            return new String(buffer);
        } else {
            throw new IOException("File contains no data.");
        }
    }

    private String renderMarkdown(String text) {
        MarkdownProcessor md = new MarkdownProcessor();
        return md.markdown(text);
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
