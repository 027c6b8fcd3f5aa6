/*
 * Picks which downloaded web content directory the Capacitor bridge serves, using launch counts
 * kept in shared preferences to fall back from content that keeps failing to start. It also turns
 * share intents into view intents, applies the stored theme on creation and on every stop,
 * registers the streaming HTTP plugin, and makes the WebView background transparent. The content
 * choice, server path and plugin registration all happen before super.onCreate, which builds the
 * bridge that the last step then uses.
 */
package top.evlemex.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.ServerPath;

import java.io.File;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 分享启动的 Intent 先转成 VIEW。
        asOpen(getIntent());
        applyAppearance();
        SharedPreferences store = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);

        // 原生偏好中的 Content 状态：
        // - content-shell：保存该 Content 时的 APK versionCode；不一致时丢弃 Content 指针。
        // - content-tries：当前 Content 的启动次数，达到两次后视为坏的。
        // - content-number/content-good/content-bad：当前、最后可用、坏的 Content 编号。
        String contentPath = store.getString("content-path", "");
        // An empty path means no downloaded content is in use, so the launch bookkeeping is
        // skipped and the built-in assets load.
        if (!contentPath.isEmpty()) {
            int tries;
            try {
                // A missing key counts as "0", so fresh content starts at zero tries.
                tries = Integer.parseInt(store.getString("content-tries", "0"));
            } catch (NumberFormatException ex) {
                // 解析失败按已达上限处理。
                tries = 2;
            }
            String shell = "";
            try {
                shell = String.valueOf(getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
                // 读不到时 shell 为空。
            }

            SharedPreferences.Editor editor = store.edit();
            // A missing content-shell key reads as "", so an unreadable versionCode only matches
            // when no shell was ever stored.
            if (!shell.equals(store.getString("content-shell", ""))) {
                // versionCode 变了：只清 Content 指针，保留 content-bad。
                editor.remove("content-path").remove("content-number");
                contentPath = "";
            } else if (tries < 2) {
                // Tries move 0 to 1 on the first launch and 1 to 2 on the second; the third launch
                // that still finds 2 takes the fallback branch below.
                editor.putString("content-tries", String.valueOf(tries + 1));
            } else {
                // 已达启动次数上限：若最后可用的 Content 已知、不同于当前且存在，
                // 就切换到同级目录中的它；否则清空 Content 指针。
                String contentNumber = store.getString("content-number", "");
                String goodNumber = store.getString("content-good", "");
                // The good content is a sibling directory named by its number: with a path ending
                // in 7 and content-good 5, this is the same parent with 5.
                File goodDir = new File(new File(contentPath).getParentFile(), goodNumber);
                // 无条件把当前 content-number 记为坏的。
                editor.putString("content-bad", contentNumber);
                if (!goodNumber.isEmpty() && !goodNumber.equals(contentNumber)
                    && new File(goodDir, "index.html").exists()) {
                    // Tries restart at 1, so the fallback content gets one more counted launch
                    // before it is judged bad too.
                    contentPath = goodDir.getPath();
                    editor.putString("content-path", contentPath)
                        .putString("content-number", goodNumber)
                        .putString("content-tries", "1");
                } else {
                    contentPath = "";
                    editor.remove("content-path").remove("content-number");
                }
            }
            // commit writes synchronously, so the new tries count is stored before the content
            // that might fail is loaded.
            editor.commit();
        }

        // 清空 Capacitor 保存的 serverBasePath。
        getSharedPreferences("CapWebViewSettings", MODE_PRIVATE).edit()
            .putString("serverBasePath", "").commit();

        // content-path 下有 index.html 时从该目录加载；否则使用默认内置资源。
        if (!contentPath.isEmpty() && new File(contentPath, "index.html").exists()) {
            bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.BASE_PATH, contentPath));
        }
        registerPlugin(StreamHttpPlugin.class);
        super.onCreate(savedInstanceState);
        // WebView 背景透明。
        bridge.getWebView().setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Any value other than dark or light, including the "auto" default for a missing key, follows
     * the system setting.
     */
    private void applyAppearance() {
        String theme = getSharedPreferences("CapacitorStorage", MODE_PRIVATE).getString("theme", "auto");
        boolean dark = "dark".equals(theme);
        boolean light = "light".equals(theme);
        // AppCompat 设定默认夜间模式；API 31 起同时设置系统的应用夜间模式；auto 跟随系统。
        AppCompatDelegate.setDefaultNightMode(
            dark ? AppCompatDelegate.MODE_NIGHT_YES
                : light ? AppCompatDelegate.MODE_NIGHT_NO
                    : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ((UiModeManager) getSystemService(Context.UI_MODE_SERVICE))
                .setApplicationNightMode(
                    dark ? UiModeManager.MODE_NIGHT_YES
                        : light ? UiModeManager.MODE_NIGHT_NO
                            : UiModeManager.MODE_NIGHT_AUTO);
        }
    }

    /**
     * Changes the given intent in place and returns it, so onCreate can ignore the result because
     * getIntent still holds the changed object; the MIME type of the share is kept.
     */
    private static Intent asOpen(Intent intent) {
        // 把带 EXTRA_STREAM 的 ACTION_SEND 改成 VIEW。
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(stream, intent.getType());
            }
        }
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(asOpen(intent));
    }

    @Override
    public void onStop() {
        super.onStop();
        // 离开前台时重新应用主题设置。
        applyAppearance();
    }
}
