/*
 * Opens the help screen: after inflating its layout it loads the page named by the helpUrl string
 * resource into the layout's web view.
 */
package ch.eldeza.intervalmusiccompositor.help;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import ch.eldeza.intervalmusiccompositor.R;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        loadHelpPage();
    }

    private void loadHelpPage() {
        WebView webView = findViewById(R.id.helpWebView);
        webView.loadUrl(getString(R.string.helpUrl));
    }

}
