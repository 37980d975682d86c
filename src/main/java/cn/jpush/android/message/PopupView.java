/*
 * Builds a popup card entirely in code: a grey-bordered column with a title bar (icon and title),
 * a scrolling content area, and a bottom bar with two buttons. The scrolling area holds a header,
 * a detail row (name, price and stock text beside a thumbnail column), a footer label and text,
 * and a large image. The constructor creates every view and loads placeholder bitmaps from the app
 * assets, using names from the static string table. The public setters then fill or hide single
 * parts from a message; the icon and large image come from a local file path or from a background
 * download thread. showWebPage swaps the scrolling content for a JavaScript-enabled WebView, and
 * destroyWebView releases it.
 */
package cn.jpush.android.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.net.Logger;
import cn.jpush.android.ui.JsBridge;
import cn.jpush.android.ui.PopupWebClient;

import java.io.IOException;
import java.util.Random;

public final class PopupView extends LinearLayout {

    /**
     * Filled once by the static initializer at the end of the class, before any constructor runs.
     * All 15 entries are read somewhere in the class: as asset names, button and label texts,
     * format patterns for setName, setPrice and setStock, a text suffix, and WebView settings.
     */
    private static final String[] strings;
    /**
     * 屏幕宽度
     */
    private int screenWidth;

    /**
     * Display density, used only to turn the large image's 220 by 300 size into pixels; at density
     * 2.0 that is 440 by 600 px.
     */
    private float density;
    private PushMessage message;
    /**
     * 外层容器
     */
    private LinearLayout container;
    /**
     * 标题容器
     */
    private LinearLayout titleBar;
    /**
     * 按钮容器
     */
    private LinearLayout buttonBar;
    /**
     * 内容容器
     */
    private LinearLayout content;

    /**
     * icon imageView
     */
    ImageView icon;
    /**
     * icon 标题
     */
    private TextView title;

    private LinearLayout thumbRow;

    private TextView header;

    private ScrollView scrollView;
    private TextView nameView;
    private TextView priceView;
    private TextView stockView;
    private TextView footerLabel;
    private TextView footerText;
    /**
     * 大图 容器
     */
    private LinearLayout imageBox;
    /**
     * 大图
     */
    ImageView bigImage;
    private Button leftButton;
    private Button rightButton;
    private Context context;
    /**
     * The two thumbnail bitmaps read by buildThumbRow. Each stays null when its asset is missing
     * or cannot be decoded.
     */
    private Bitmap imageA = null;
    private Bitmap imageB = null;

    /**
     * Index into patterns, drawn once in the constructor. Each pair picks the last two thumbnails:
     * 0 means imageA and 1 means imageB. For example, index 2 gives {0, 1}, so imageA is shown and
     * then imageB.
     */
    private int patternIndex = 0;
    int[][] patterns = new int[][] {{0, 0}, {1, 1}, {0, 1}};

    Bitmap bitmapLeft;
    Bitmap bitmapRight;

    private WebView webView;

    Handler handler = new UiHandler(this);


    /**
     * Builds the whole view tree in a fixed order. The asset bitmaps and patternIndex are set
     * first because buildThumbRow reads them partway through.
     */
    public PopupView(Context context, PushMessage message) {
        super(context, null);
        Logger.logFailure();
        this.context = context;
        this.message = message;
        screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        density = this.context.getResources().getDisplayMetrics().density;

        // Both decodes share one try block, so an IOException on the first asset also skips the
        // second, and both bitmaps can be left null.
        try {
            imageA = BitmapFactory.decodeStream(this.context.getAssets().open(strings[2]));
            imageB = BitmapFactory.decodeStream(this.context.getAssets().open(strings[6]));
        } catch (IOException e) {
        }

        // nextInt(3) returns 0, 1 or 2, so the index always lands on one of the three pairs.
        patternIndex = new Random().nextInt(patterns.length);

        LayoutParams params;
        LayoutParams params1;
        LayoutParams params2;

        // The root and the outer container both use this params object, set to FILL_PARENT in both
        // directions. The variable is reassigned for later children only after the container has
        // been added. Paddings and sizes here are raw pixels, not scaled by density.
        params = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
        setLayoutParams(params);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(5, 5, 5, 5);
        // 外层容器
        container = new LinearLayout(this.context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(1, 1, 1, 1);
        container.setBackgroundColor(Color.rgb(117, 117, 117));
        addView(container, params);

        // 放ICON和标题的部位
        params = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 75);
        // Fixed 75 px high, from the params created just above; the 72 px icon plus 5 px padding
        // must fit inside it.
        titleBar = new LinearLayout(this.context);
        titleBar.setBackgroundColor(Color.rgb(0, 160, 200));
        titleBar.setPadding(5, 5, 5, 5);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER);
        container.addView(titleBar, params);


        // ICON布局参数
        params1 = new LayoutParams(72, 72);
        // 初始化ICON图标
        icon = new ImageView(this.context);
        // FIT_XY stretches any icon bitmap to the 72 by 72 px slot, ignoring its aspect ratio.
        icon.setScaleType(ScaleType.FIT_XY);
        try {
            // The placeholder icon comes from assets. If the stream decodes to null, the ImageView
            // simply stays empty.
            Bitmap bitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[8]));
            if(bitmap!=null){
                icon.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
        }
        // 添加icon图标
        titleBar.addView(icon, params1);

        // 标题布局参数
        params2 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // 标题初始化
        title = new TextView(this.context);
        title.setMaxEms(10);
        title.setMaxLines(1);
        title.setSingleLine(true);
        title.setTextColor(Color.BLACK);
        title.setPadding(15, 0, 0, 0);
        title.setTextSize(20);
        // 添加标题
        titleBar.addView(title, params2);

        // The weight of 1 gives the scroll view all the height left between the title bar and the
        // button bar inside the container.
        params = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView = new ScrollView(this.context);
        params.weight = 1;
        container.addView(scrollView, params);

        // 放文本内容
        params1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        // 初始文本内容
        content = new LinearLayout(this.context);
        content.setOrientation(LinearLayout.VERTICAL);
        // 添加文本内容
        scrollView.addView(content, params1);

        // 横向布局参数
        LayoutParams rowParams = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        // The header and the footer label share rowParams. Neither content nor the scroll view has
        // a background, so the 1 px top margin lets the container's grey show through as a divider
        // line.
        rowParams.setMargins(0, 1, 0, 0);
        header = new TextView(this.context);
        header.setPadding(20, 5, 0, 5);
        header.setBackgroundColor(Color.rgb(229, 229, 229));
        header.setText(strings[5]);
        header.setTextColor(Color.BLACK);
        header.setTextSize(15);
        content.addView(header, rowParams);

        params1 = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 1, 0, 0);
        LinearLayout detailRow = new LinearLayout(this.context);
        detailRow.setBackgroundColor(Color.rgb(247, 248, 249));
        detailRow.setGravity(Gravity.CENTER);
        content.addView(detailRow, params1);

        // params (wrap content) is reused for the three text views. params2 carries weight 1, so
        // the text column takes the spare width and pushes the thumbnail column to the right.
        params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params2 = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.weight = 1;

        LinearLayout textColumn = new LinearLayout(this.context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        detailRow.addView(textColumn, params2);

        nameView = new TextView(this.context);
        nameView.setPadding(20, 10, 5, 5);
        nameView.setTextColor(Color.BLACK);
        nameView.setTextSize(12);
        textColumn.addView(nameView, params);

        priceView = new TextView(this.context);
        priceView.setPadding(20, 5, 5, 5);
        priceView.setTextColor(Color.BLACK);
        priceView.setTextSize(12);
        textColumn.addView(priceView, params);

        stockView = new TextView(this.context);
        stockView.setPadding(20, 5, 5, 10);
        stockView.setTextColor(Color.BLACK);
        stockView.setTextSize(12);
        textColumn.addView(stockView, params);

        // The thumbnail column wraps its content. Its raw 100 px right padding keeps it away from
        // the row's right edge.
        params = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        params2.weight = 1;
        thumbRow = new LinearLayout(this.context);
        thumbRow.setOrientation(LinearLayout.VERTICAL);
        thumbRow.setGravity(Gravity.CENTER);
        thumbRow.setPadding(0, 0, 100, 0);
        detailRow.addView(thumbRow, params);
        // Must run after imageA, imageB and patternIndex are set in the constructor, which holds
        // in the current order.
        buildThumbRow(thumbRow);

        // footer标题
        footerLabel = new TextView(this.context);
        footerLabel.setBackgroundColor(Color.rgb(229, 229, 229));
        footerLabel.setTextSize(15);
        footerLabel.setPadding(20, 5, 5, 5);
        footerLabel.setTextColor(Color.BLACK);
        footerLabel.setText(strings[4]);
        content.addView(footerLabel, rowParams);

        // footer
        params1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params1.setMargins(0, 1, 0, 0);
        footerText = new TextView(this.context);
        footerText.setBackgroundColor(Color.rgb(247, 248, 249));
        footerText.setTextSize(12);
        footerText.setPadding(20, 20, 20, 20);
        footerText.setTextColor(Color.BLACK);
        content.addView(footerText, params1);

        // 放大图的地方
        params1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        imageBox = new LinearLayout(this.context);
        imageBox.setOrientation(LinearLayout.VERTICAL);
        imageBox.setGravity(Gravity.CENTER);
        imageBox.setPadding(0, 20, 0, 0);
        content.addView(imageBox, params1);

        // 大图
        params1 = new LayoutParams((int) (220 * density), (int) (300 * density));
        bigImage = new ImageView(this.context);
        bigImage.setScaleType(ScaleType.FIT_XY);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(this.context.getAssets().open(strings[7]));
            if(bitmap!=null){
                bigImage.setImageBitmap(bitmap);
            }
        } catch (IOException e) {
        }
        imageBox.addView(bigImage, params1);

        // 放两个按钮的地方
        params1 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        buttonBar = new LinearLayout(this.context);
        buttonBar.setBackgroundColor(Color.rgb(0, 160, 200));
        buttonBar.setPadding(5, 5, 5, 5);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER);
        container.addView(buttonBar, params1);

        // Both buttons share one params object of half the screen width in pixels, so together
        // they are as wide as the screen.
        int buttonWidth = screenWidth / 2;
        // 按钮布局参数
        params1 = new LayoutParams(buttonWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        leftButton = new Button(this.context);
        leftButton.setText(strings[1]);
        buttonBar.addView(leftButton, params1);

        rightButton = new Button(this.context);
        rightButton.setText(strings[3]);
        buttonBar.addView(rightButton, params1);
    }

    /**
     * 构建缩略图行
     */
    private void buildThumbRow(LinearLayout container) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        container.addView(layout, params);

        ImageView imageView;
        if (null != imageA) {
            for (int i = 0; i < 3; i++) {
                imageView = new ImageView(context);
                imageView.setImageBitmap(imageA);
                layout.addView(imageView, params);
            }
        }

        int[] pattern = patterns[patternIndex];
        if (pattern.length == 2) {
            imageView = new ImageView(context);
            imageView.setImageBitmap(pattern[0] == 0 ? imageA : imageB);
            layout.addView(imageView, params);

            imageView = new ImageView(context);
            imageView.setImageBitmap(pattern[1] == 0 ? imageA : imageB);
            layout.addView(imageView, params);

        } else {
            for (int i = 0; i < 2; i++) {
                imageView = new ImageView(context);
                imageView.setImageBitmap(imageB);
                layout.addView(imageView, params);
            }
        }

        // nextInt(2000) yields 0 to 1999, so the shown number runs from 200 to 2199, followed by
        // the suffix from strings[9]. The column is vertical, so this text sits under the image
        // row.
        Random random = new Random();
        TextView textView = new TextView(context);
        textView.setPadding(10, 5, 5, 5);
        textView.setTextSize(15);
        textView.setText(String.valueOf(random.nextInt(2000) + 200) + strings[9]);
        container.addView(textView, params);
    }

    /**
     * Starts a new ImageDownloader thread on every call. showIcon passes position 0 and
     * showBigImage passes 1.
     */
    private void loadImage(String url, int position) {
        Thread thread = new ImageDownloader(this, url, position);
        thread.start();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Does nothing unless showWebPage has created a WebView.
     */
    public final void destroyWebView() {
        if (webView != null)
            webView.destroy();
    }

    /**
     * 设置左侧按钮的点击事件
     */
    public final void setLeftButtonListener(View.OnClickListener listener) {
        if (null != leftButton) {
            leftButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置标题
     */
    public final void setTitle(String text) {
        // Null or empty text hides the title, but the text is still assigned either way.
        if (null != title) {
            if (!TextUtils.isEmpty(text)) {
                title.setVisibility(VISIBLE);
            } else {
                title.setVisibility(GONE);
            }
            title.setText(text);
        }
    }

    /**
     * Hides the title bar and removes every child of content: header, detail row, footer and image
     * box. After that, the setters only change views that are no longer on screen. The new WebView
     * has JavaScript on, loads the URL and takes focus. The left button shows only when
     * isPopCondition is true; the right button is always shown.
     */
    public final void showWebPage(String url, boolean isPopCondition, boolean isBadge) {
        new StringBuilder(strings[11]).append(url).toString();
        Logger.logFailure();
        if (null != this.content) {
            titleBar.setVisibility(View.GONE);
            content.removeAllViews();
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params.weight = 1.0F;
            webView = new WebView(context);
            webView.clearCache(true);// 不加载浏览缓存数据
            webView.getSettings().setJavaScriptEnabled(true);// 启用js脚本
            webView.getSettings().setDefaultTextEncodingName(strings[12]);// 默认编码
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 网络模式
            // Exposes a JsBridge, built from the context and this view's message, to page scripts
            // under the name held in strings[13].
            webView.addJavascriptInterface(new JsBridge(context, message), strings[13]);

            webView.setWebViewClient(new PopupWebClient(message));
            webView.loadUrl(url);
            webView.requestFocus();
            this.content.addView(webView, params);
            this.leftButton.setVisibility(isPopCondition ? VISIBLE : GONE);
            this.rightButton.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置显示或者隐藏规格,根据data判断是否隐藏
     */
    public final void setThumbRowVisible(boolean data) {
        if (null != thumbRow)
            thumbRow.setVisibility(data ? View.VISIBLE : View.GONE);
    }

    /**
     * 是否显示Icon,根据path判断是否隐藏
     */
    public final boolean showIcon(PopupMessage message) {
        boolean shown = false;
        if (null != this.icon) {
            shown = true;
            icon.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(message.iconPath)) {
                Bitmap iconBitmap = BitmapFactory.decodeFile(message.iconPath);
                if(iconBitmap!=null){
                    icon.setImageBitmap(iconBitmap);
                }
            } else if (ResourceLoader.isValidUrl(message.iconUrl)) {
                loadImage(message.iconUrl, 0);
            } else {
                shown = false;
            }
        }
        return shown;
    }

    /**
     * 设置右侧按钮的点击事件
     */
    public final void setRightButtonListener(View.OnClickListener listener) {
        if (null != rightButton) {
            rightButton.setOnClickListener(listener);
        }
    }

    /**
     * 设置name
     */
    public final void setName(String data) {
        // The text is built with the format in strings[10]. It is formatted and set even when
        // empty data has hidden the view.
        String format = strings[10];
        if (null != nameView) {
            if (!TextUtils.isEmpty(data)) {
                nameView.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
            }
            nameView.setText(String.format(format, data));
        }
    }

    /**
     * 显示大图的方法
     */
    public final boolean showBigImage(PopupMessage message) {
        boolean shown = false;
        if (null != this.bigImage) {
            bigImage.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(message.imagePath)) {
                shown = true;
                Bitmap bitmap = BitmapFactory.decodeFile(message.imagePath);
                if(bitmap!=null){
                    bigImage.setImageBitmap(bitmap);
                }
            } else if (ResourceLoader.isValidUrl(message.imageUrl)) {
                shown = true;
                loadImage(message.imageUrl, 1);
            }
        }
        return shown;
    }

    /**
     * 显示价格
     */
    public final void setPrice(String data) {
        // Same pattern as setName, using the format in strings[0]. Empty data hides the view but
        // still formats the text.
        String format = strings[0];
        if (null != priceView) {
            if (!TextUtils.isEmpty(data)) {
                priceView.setVisibility(View.VISIBLE);
            } else {
                priceView.setVisibility(View.GONE);
            }
            priceView.setText(String.format(format, data));
        }
    }

    /**
     * 显示存货，并根据data是否空判断隐藏
     */
    public final void setStock(String data) {
        // Same pattern as setName, using the format in strings[14].
        String format = strings[14];
        if (null != stockView) {
            if (!TextUtils.isEmpty(data)) {
                stockView.setVisibility(View.VISIBLE);
            } else {
                stockView.setVisibility(View.GONE);
            }
            stockView.setText(String.format(format, data));
        }
    }

    /**
     * 隐藏或显示文字部分
     */
    public final void setFooterText(String data) {
        // The footer label's visibility always follows the footer text, so the label never shows
        // without text under it.
        if (null != footerText) {
            if (!TextUtils.isEmpty(data)) {
                footerText.setVisibility(View.VISIBLE);
                if (null != footerLabel) {
                    footerLabel.setVisibility(View.VISIBLE);
                }

            } else {
                footerText.setVisibility(View.GONE);
                if (null != footerLabel) {
                    footerLabel.setVisibility(View.GONE);
                }
            }
            footerText.setText(data);
        }
    }

    // Decodes the XOR-obfuscated string table
    static {
        // Runs once at class load. Each encoded string is turned into a char array, changed in
        // place, and stored at the same index of the new table.
        String[] table = new String[15];
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                int key;
                // The key repeats every five characters, cycling through 30, 97, 35, 38 and 59.
                // For example, position 7 gives 7 % 5 = 2, which selects key 35.
                switch (pos % 5) {
                    case 0:
                        key = 30;
                        break;
                    case 1:
                        key = 97;
                        break;
                    case 2:
                        key = 35;
                        break;
                    case 3:
                        key = 38;
                        break;
                    default:
                        key = 59;
                        break;
                }
                // Applying XOR with the same key twice gives back the original char, so the same
                // loop both encodes and decodes.
                chars[pos] = (char) (chars[pos] ^ key);
                pos++;
            }
            // intern returns the JVM's shared canonical instance of each resulting string.
            table[index] = new String(chars).intern();
        }
        strings = table;
    }
}
