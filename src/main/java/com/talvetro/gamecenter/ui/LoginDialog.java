/*
 * Builds a full-screen login dialog entirely in code and runs the login flows for a platform
 * account, a QQ web page, and Sina and Renren name/password modes. It also handles registration, a
 * quick login that registers a generated account, and changing an account's name or password. The
 * constructor reads the stored last login type to pick the first form. Every show*Login method
 * rebuilds the form inside formContainer and rebinds accountInput and passwordInput, which login
 * and register then read. Network answers arrive in the nested callbacks. These remember the
 * credentials, save the account, load the player's data and finally dismiss the dialog and call
 * the listener. UI work from other threads goes through showProgress, hideProgress and showToast,
 * which run directly on the main thread and post through gcInternal otherwise.
 */
package com.talvetro.gamecenter.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.PlayerResult;
import com.talvetro.gamecenter.config.GameCenterConfig;
import com.talvetro.resource.DGCInternal;
import com.talvetro.resource.GameCenterApi;
import com.talvetro.resource.ResourceManager;
import com.talvetro.gc.account.AccountStore;
import com.talvetro.lib.internal.RequestError;
import com.talvetro.lib.internal.RequestFactory;
import com.talvetro.lib.internal.ThreadPool;
import com.talvetro.lib.net.Request;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * A LoginCallback must be set with setListener before any login finishes, because
 * PlayerLoadCallback calls listener.onResult without checking it.
 */
public final class LoginDialog extends Dialog {

    /**
     * Holds one of the MODE_ values. The constructor reads it to choose the first form. remember
     * writes it after password logins, and LoginWebViewClient writes MODE_QQ.
     */
    private static final String KEY_LAST_LOGIN_TYPE = "last_login_type";

    private static final String KEY_LAST_ACCOUNT_USER = "last_ledou_user";

    /**
     * Written by remember only for MODE_SINA. showSinaLogin reads it for prefilling, and login
     * reads it to decide whether "******" means the stored password.
     */
    private static final String KEY_LAST_SINA_USER = "last_sina_user";

    /**
     * Renren counterpart of KEY_LAST_SINA_USER, written and read in the same places for
     * MODE_RENREN.
     */
    private static final String KEY_LAST_RENREN_USER = "last_renren_user";

    /**
     * Milliseconds for both the slide-in and the slide-out of the label image.
     */
    private static final long ANIMATION_DURATION = 1000L;

    /**
     * Name of the quick-login account, set by AutoRegisterCallback and cleared after a successful
     * account change. Its presence sets loginEnabled in the modify panel.
     */
    private static final String KEY_AUTO_NICKNAME = "automatically_generated_user_nickname";

    /**
     * Encrypted quick-login password. When present, showAccountLogin shows the name and the
     * decrypted password in plain text, and the modify panel uses it as the old password.
     */
    private static final String KEY_AUTO_PASSWORD = "automatically_generated_user_pwd";

    /**
     * Name that goes with KEY_LOGIN_PASSWORD. CachedLoginCallback only uses the stored password
     * when the typed name equals this one.
     */
    private static final String KEY_LOGIN_ACCOUNT = "login_account";

    /**
     * Key of the encrypted password stored by remember. Its text is also sent as the password
     * parameter name of the account login request.
     */
    private static final String KEY_LOGIN_PASSWORD = "login_password";

    /**
     * The four mode icons in the row built by buildThirdPartyLogin carry these IDs, and
     * ForumClickListener switches on them.
     */
    private static final int ID_RENREN_BUTTON = 8196;

    private static final int ID_XINLANG_BUTTON = 8197;

    private static final int ID_QQ_BUTTON = 8198;

    private static final int ID_ACCOUNT_BUTTON = 8199;

    /**
     * IDs of the two header images: hotline on the left, forum link on the right.
     */
    private static final int ID_HOTLINE = 4096;

    private static final int ID_BBS = 4097;

    /**
     * 用来标示游戏中心登录界面中登录按钮的ID
     */
    private static final int ID_LOGIN_BUTTON = 4113;

    /**
     * The Return button exists both in the register form and in the Sina and Renren forms.
     * ForumClickListener decides where it leads.
     */
    private static final int ID_RETURN_BUTTON = 4114;

    /**
     * 游戏中心登录界面中用来做注册的确定按钮的ID
     */
    private static final int ID_REGISTER_CONFIRM = 4115;

    /**
     * Opens the register form in place of the login rows.
     */
    private static final int ID_SIGN_UP = 4116;

    /**
     * 用来标示游戏中心登录界面中更换账号按钮的ID
     */
    private static final int ID_UPDATE_ACCOUNT = 256;

    /**
     * 用来标示游戏中心登录界面中快速登录按钮的ID
     */
    private static final int ID_QUICK_LOGIN = 257;

    /**
     * Opaque dark red in ARGB, used for every field label.
     */
    private static final int COLOR_LABEL = 0xff7d0000;

    private static final String TAG = "LoginDialog";

    /**
     * 当前正在使用的登录模式：平台账号登录
     */
    private static final int MODE_LOGIN = 1;

    /**
     * 当前正在使用的登录模式：QQ账号登录
     */
    private static final int MODE_QQ = 2;

    /**
     * 当前正在使用的登录模式：新浪微博账号登录
     */
    private static final int MODE_SINA = 3;

    /**
     * 当前正在使用的登录模式：人人账号登录
     */
    private static final int MODE_RENREN = 4;

    /**
     * Alphabet for generatePassword. With 10 entries, nextInt(10) picks each digit with equal
     * chance.
     */
    private static final char[] DIGITS = {
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9'
    };

    /**
     * Shared game-center singleton. It supplies drawables, strings, stored values, the cipher, the
     * device id and the main-thread poster.
     */
    DGCInternal gcInternal;

    /**
     * Mode of the form on screen, set by each show*Login method. login, the login callbacks and
     * the Return button read it. It stays MODE_LOGIN while the constructor's QQ request is
     * pending.
     */
    int loginMode = MODE_LOGIN;

    boolean accountReady;

    /**
     * 输入框的高度为：60×密度
     */
    int inputHeight;

    /**
     * 显示进度条层
     */
    RelativeLayout progressOverlay;

    /**
     * 显示登陆首次提示层
     */
    RelativeLayout tipsOverlay;

    /**
     * 容器layout
     */
    RelativeLayout rootLayout;

    /**
     * 用户名输入框
     */
    EditText accountInput;

    /**
     * 密码输入框
     */
    EditText passwordInput;

    /**
     * onResult方法结果的回调
     */
    LoginCallback listener;

    /**
     * 屏幕密度
     */
    float density;

    FrameLayout rootFrame;

    /**
     * 是否正在注册
     */
    boolean isRegisterShown;

    /**
     * 登陆区域
     */
    LinearLayout loginForm;

    /**
     * 用于显示凤云动画
     */
    private ImageView labelView;

    /**
     * 封神UI飞入动画
     */
    private Animation slideInAnimation;

    /**
     * 风云UI飞出动画
     */
    private Animation slideOutAnimation;

    /**
     * 容器layout
     */
    LinearLayout formContainer;

    /**
     * Passed in by the caller, sent with loadPlayerData, and handed back unchanged as the first
     * argument of onResult.
     */
    String token;

    /**
     * 总的上下文
     */
    Activity activity;

    /**
     * 用来响应用户的点击事件（按钮按下）
     */
    View.OnClickListener clickListener = new ForumClickListener(this);

    /**
     * The same Runnable instance is run or posted on every call, so it holds no per-call state.
     */
    private Runnable showProgressTask = new ShowProgressTask(this);

    private Runnable hideProgressTask = new HideProgressTask(this);

    /**
     * qq登陆请求URL
     */
    String webUrl;

    /**
     * Taken once in the constructor. buildLoginForm uses it to offer Quick Login (no saved
     * account) or Update Account. It does not change while this dialog lives.
     */
    private final boolean noLocalAccount;

    /**
     * The full-screen theme without a title bar makes the dialog cover the whole activity.
     */
    public LoginDialog(final Activity activity, final String token) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.activity = activity;
        this.token = token;
        accountReady = false;

        // All sizes below are dp values multiplied by this density and cast to int.
        density = GameCenterConfig.getDensity(activity);
        // For example, density 2.0 gives 120 px for every input field.
        inputHeight = (int)(60 * density);

        gcInternal = DGCInternal.getInstance();

        // Captured before any form is built, because buildLoginForm needs it for its second
        // button.
        noLocalAccount = AccountStore.getInstance(gcInternal.getContext()).getLastAccount() == null;

        // The root RelativeLayout is the parent of the header, the form, and every overlay added
        // later (progress, QQ web page, tips, modify panel). The -1 values mean MATCH_PARENT.
        rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundDrawable(gcInternal.getDrawable("login_bg.jpg"));
        setContentView(rootLayout, new ViewGroup.LayoutParams(-1, -1));

        // 添加标志
        ImageView logoView = new ImageView(activity);
        logoView.setBackgroundDrawable(gcInternal.getDrawable("icon_ledou01.png"));
        LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(logoView, rl);

        // A vertical column pinned to the bottom edge holds the link row first and the form box
        // below it.
        LinearLayout lll = new LinearLayout(activity);
        lll.setGravity(Gravity.CENTER_VERTICAL);
        lll.setOrientation(LinearLayout.VERTICAL);

        // MATCH_PARENT width with WRAP_CONTENT height, anchored to the bottom and centred
        // horizontally.
        rl = new LayoutParams(-1, -2);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(lll, rl);

        // Link row: the hotline image sits 15 dp from the left edge and the forum image 15 dp from
        // the right edge. Both send clicks to clickListener.
        RelativeLayout rrr = new RelativeLayout(activity);
        lll.addView(rrr, new LayoutParams(-1, -2));

        // 风云快线
        ImageView logo2 = new ImageView(activity);
        logo2.setId(ID_HOTLINE);
        logo2.setBackgroundDrawable(gcInternal.getDrawable("hotline_text.png"));
        logo2.setOnClickListener(clickListener);

        rl = new LayoutParams(-2, -2);
        rl.leftMargin = (int)(15 * density);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rrr.addView(logo2, rl);

        logo2 = new ImageView(activity);
        logo2.setId(ID_BBS);
        logo2.setBackgroundDrawable(gcInternal.getDrawable("bbs.png"));
        logo2.setOnClickListener(clickListener);

        rl = new LayoutParams(-2, -2);
        rl.rightMargin = (int)(15 * density);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rrr.addView(logo2, rl);

        // 添加与小标志融为一体的登录框
        LinearLayout ll = new LinearLayout(activity);
        // The form box. Its background image and 30 dp top padding frame whatever the show*Login
        // methods place into it.
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundDrawable(gcInternal.getDrawable("login_bg.png"));
        ll.setPadding(0, (int)(30 * density), 0, 0);
        LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(-1, -2);
        ll1.leftMargin = (int)(7 * density);
        ll1.rightMargin = (int)(8 * density);
        lll.addView(ll, ll1);

        // Every later form build clears and refills this container, so it must be set before the
        // branch below.
        formContainer = ll;

        // 添加登录输入内容区
        final int type = gcInternal.getStoredInt(KEY_LAST_LOGIN_TYPE);
        // The stored type picks the first screen. MODE_QQ skips the form and asks the server for
        // the QQ page at once. Sina and Renren get their forms, and anything else, including no
        // stored value, gets the account form.
        if (type == MODE_QQ) {
            final DGCInternal gcInternal = this.gcInternal;
            showProgress();
            // The string arguments go to the server exactly as written. QqLoginCallback opens the
            // web overlay with the address it returns.
            GameCenterApi.thirdPartyLogin(gcInternal.getGameKey(),
                    "4", "qq", "qq", gcInternal.getDeviceId(),
                    new QqLoginCallback(this, activity, gcInternal));
        } else if (type == MODE_SINA) {
            showSinaLogin(activity);
        } else if (type == MODE_RENREN) {
            showRenrenLogin(activity);
        } else {
            showAccountLogin(activity);
        }
    }

    /**
     * Creates the label image and the slide-in animation on first use, then replays it on later
     * calls. Each form build calls it, as do the two close paths of the modify panel.
     */
    final void playFengshenAnimation() {
        if (labelView == null) {
            labelView = new ImageView(activity);
            labelView.setImageDrawable(gcInternal.getDrawable("icon_fengshen.png"));
            final LayoutParams rl = new LayoutParams(-2, -2);
            rl.topMargin = (int)(20 * density);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(labelView, rl);
        }

        if (slideInAnimation == null) {
            // Moves from one own-height above (Y -1) to its laid-out place (Y 0). fillAfter keeps
            // it there once the animation ends.
            slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                    Animation.RELATIVE_TO_SELF, 0);
            slideInAnimation.setDuration(ANIMATION_DURATION);
            slideInAnimation.setInterpolator(activity,
                    android.R.anim.anticipate_overshoot_interpolator);
            slideInAnimation.setRepeatCount(0);
            slideInAnimation.setFillAfter(true);
        }

        // labelView is shared with playFengyunAnimation. Whichever runs first creates it and so
        // fixes its image and top margin.
        labelView.startAnimation(slideInAnimation);
    }

    /**
     * Slides the label up out of sight while the modify-account panel is shown. The panel's
     * confirm and close paths slide it back with playFengshenAnimation.
     */
    private void playFengyunAnimation() {
        if (labelView == null) {
            labelView = new ImageView(activity);
            labelView.setImageDrawable(gcInternal.getDrawable("fengyun_label.png"));
            final LayoutParams rl = new LayoutParams(-2, -2);
            rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootLayout.addView(labelView, rl);
        }
        // Stops a slide-in that may still be running before the slide-out starts.
        final Animation animation = labelView.getAnimation();
        if (animation != null) {
            animation.cancel();
        }

        if (slideOutAnimation == null) {
            // Moves from Y 0 to one own-height above. fillAfter keeps it hidden until a slide-in
            // replaces it.
            slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1);
            slideOutAnimation.setInterpolator(activity,
                    android.R.anim.anticipate_overshoot_interpolator);
            slideOutAnimation.setDuration(ANIMATION_DURATION);
            slideOutAnimation.setRepeatCount(0);
            slideOutAnimation.setFillAfter(true);
        }

        labelView.startAnimation(slideOutAnimation);
    }

    private void buildHeader(final Context context, final RelativeLayout rootLayout) {
        // 添加标志
        ImageView logoView = new ImageView(context);
        logoView.setBackgroundDrawable(gcInternal.getDrawable("icon_ledou01.png"));
        LayoutParams rl = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(logoView, rl);

        LinearLayout lll = new LinearLayout(context);
        lll.setGravity(Gravity.CENTER_VERTICAL);
        lll.setOrientation(LinearLayout.VERTICAL);

        rl = new LayoutParams(-1, -2);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rootLayout.addView(lll, rl);

        RelativeLayout rrr = new RelativeLayout(context);
        lll.addView(rrr, new LayoutParams(-1, -2));

        // 风云快线
        ImageView logo2 = new ImageView(context);
        logo2.setId(ID_HOTLINE);
        logo2.setBackgroundDrawable(gcInternal.getDrawable("hotline_text.png"));
        logo2.setOnClickListener(clickListener);

        rl = new LayoutParams(-2, -2);
        rl.leftMargin = (int)(15 * density);
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rrr.addView(logo2, rl);

        logo2 = new ImageView(context);
        logo2.setId(ID_BBS);
        logo2.setBackgroundDrawable(gcInternal.getDrawable("bbs.png"));
        logo2.setOnClickListener(clickListener);

        rl = new LayoutParams(-2, -2);
        rl.rightMargin = (int)(15 * density);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rrr.addView(logo2, rl);

        // 添加与小标志融为一体的登录框
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setBackgroundDrawable(gcInternal.getDrawable("login_bg.png"));
        ll.setPadding(0, (int)(30 * density), 0, 0);
        LinearLayout.LayoutParams ll1 = new LinearLayout.LayoutParams(-1, -2);
        ll1.leftMargin = (int)(7 * density);
        ll1.rightMargin = (int)(8 * density);
        lll.addView(ll, ll1);

        formContainer = ll;
    }

    /**
     * Appends the mode chooser under the form: four 100 dp boxes, each with a halo image and a 72
     * dp clickable icon centred on it. Only the current mode's halo stays visible.
     */
    private void buildThirdPartyLogin(final Context context,
            final LinearLayout formView,
            final int type) {
        final DGCInternal gcInternal = this.gcInternal;
        final float density = this.density;

        // 是否以第三方账号登录
        final LinearLayout ll = new LinearLayout(context);
        // This column goes into formView, not into loginForm. So showRegisterForm, which clears
        // loginForm, keeps the chooser on screen.
        ll.setOrientation(LinearLayout.VERTICAL);

        formView.addView(ll, new LinearLayout.LayoutParams(-1, -2));

        TextView label = new TextView(context);
        label.setText(gcInternal.getString("chat_other_login"));
        label.setTextColor(0xffe8b06e);
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundDrawable(gcInternal.getDrawable("login_bg01.png"));
        LinearLayout.LayoutParams ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.topMargin = (int)(8 * density);
        ll4.leftMargin = (int)(11 * density);
        ll4.rightMargin = (int)(14 * density);
        ll.addView(label, ll4);

        LinearLayout imagesLayout = new LinearLayout(context);
        imagesLayout.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams ll5 = new LinearLayout.LayoutParams(-2, -2);
        ll5.gravity = Gravity.CENTER_HORIZONTAL;
        ll5.bottomMargin = (int)(5 * density);
        ll.addView(imagesLayout, ll5);

        // 间距
        int p = (int)((ResourceManager.getScreenSize(context)[0] * density - 40 * density - 400 * density) / 3);
        Log.e("Log", "p = " + p);
        // p comes from screenSize[0]*density minus 40 dp minus 400 dp (four 100 dp boxes), divided
        // by 3. Example with density 1: a value of 800 gives (800-40-400)/3 = 120, capped to 30
        // px. A value of 400 gives -13, which the next test turns into 10 dp.
        if (p > 30) {
            p = 30;
        }
        // A negative gap means the boxes are wider than the screen value, so a fixed 10 dp gap is
        // used instead.
        if (p < 0) {
            p = (int)(10 * density);
        }

        // 账号登录图标容器
        RelativeLayout r1 = new RelativeLayout(context);
        // Only the first two boxes get p as a right margin. The Sina and Renren boxes are added
        // without margins.
        LinearLayout.LayoutParams ll6 = new LinearLayout.LayoutParams((int)(100 * density), (int)(100 * density));
        ll6.rightMargin = p;
        imagesLayout.addView(r1, ll6);

        ImageView i1 = new ImageView(context);
        i1.setImageDrawable(gcInternal.getDrawable("light.png"));
        RelativeLayout.LayoutParams rl = new LayoutParams((int)(100 * density), (int)(100 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r1.addView(i1, rl);

        ImageView i2 = new ImageView(context);
        i2.setOnClickListener(clickListener);
        i2.setId(ID_ACCOUNT_BUTTON);
        i2.setImageDrawable(gcInternal.getDrawable("icon_ledou.png"));
        rl = new LayoutParams((int)(72 * density), (int)(72 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r1.addView(i2, rl);

        // QQ按钮容器
        RelativeLayout r2 = new RelativeLayout(context);
        ll6 = new LinearLayout.LayoutParams((int)(100 * density), (int)(100 * density));
        ll6.rightMargin = p;
        imagesLayout.addView(r2, ll6);

        ImageView i3 = new ImageView(context);
        i3.setImageDrawable(gcInternal.getDrawable("light.png"));
        rl = new LayoutParams((int)(100 * density), (int)(100 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r2.addView(i3, rl);

        ImageView i4 = new ImageView(context);
        i4.setOnClickListener(clickListener);
        i4.setId(ID_QQ_BUTTON);
        i4.setImageDrawable(gcInternal.getDrawable("icon_qq.png"));
        rl = new LayoutParams((int)(72 * density), (int)(72 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r2.addView(i4, rl);

        // 新浪微博容器
        RelativeLayout r3 = new RelativeLayout(context);
        imagesLayout.addView(r3, new LinearLayout.LayoutParams((int)(100 * density), (int)(100 * density)));

        ImageView i5 = new ImageView(context);
        i5.setImageDrawable(gcInternal.getDrawable("light.png"));
        rl = new LayoutParams((int)(100 * density), (int)(100 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r3.addView(i5, rl);

        ImageView weiboIcon = new ImageView(context);
        weiboIcon.setOnClickListener(clickListener);
        weiboIcon.setId(ID_XINLANG_BUTTON);
        weiboIcon.setImageDrawable(gcInternal.getDrawable("icon_xinlang.png"));
        rl = new LayoutParams((int)(72 * density), (int)(72 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r3.addView(weiboIcon, rl);

        // 人人网图标容器
        RelativeLayout r4 = new RelativeLayout(context);
        imagesLayout.addView(r4, new LinearLayout.LayoutParams((int)(100 * density), (int)(100 * density)));

        ImageView i7 = new ImageView(context);
        i7.setImageDrawable(gcInternal.getDrawable("light.png"));
        rl = new LayoutParams((int)(100 * density), (int)(100 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r4.addView(i7, rl);

        ImageView renrenIcon = new ImageView(context);
        renrenIcon.setOnClickListener(clickListener);
        renrenIcon.setId(ID_RENREN_BUTTON);
        renrenIcon.setImageDrawable(gcInternal.getDrawable("icon_renren.png"));
        rl = new LayoutParams((int)(72 * density), (int)(72 * density));
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        r4.addView(renrenIcon, rl);

        // All halos start hidden. The switch then shows the one for the mode being built, e.g.
        // MODE_SINA shows the halo behind the Sina icon.
        i1.setVisibility(View.INVISIBLE);
        i3.setVisibility(View.INVISIBLE);
        i5.setVisibility(View.INVISIBLE);
        i7.setVisibility(View.INVISIBLE);
        View icon = null;
        switch (type) {
            case LoginDialog.MODE_LOGIN:
                icon = i1;
                break;
            case LoginDialog.MODE_QQ:
                icon = i3;
                break;
            case LoginDialog.MODE_SINA:
                icon = i5;
                break;
            case LoginDialog.MODE_RENREN:
                icon = i7;
                break;
        }

        icon.setVisibility(View.VISIBLE);
    }

    /**
     * 显示账号、QQ、微博等登录选择
     */
    private void showAccountLogin(final Context context) {
        // Sets the mode before the build, so buildLoginForm shows Quick Login or Update Account
        // rather than Return.
        loginMode = MODE_LOGIN;
        buildLoginForm(context, formContainer, loginMode);
        // 预先将上次登录的用户数据填入对话框
        final DGCInternal gcInternal = this.gcInternal;
        accountInput.setHint(gcInternal.getString("fengyun_ledou_login_account_hint"));
        // AccountStore is filled by onPlayerLoaded and by a successful account change.
        final String lastLoginUser = AccountStore.getInstance(gcInternal.getContext()).getLastAccount();

        if (lastLoginUser != null) {
            accountInput.setText(lastLoginUser);
            // "******" is not a password. login treats it as a request to use the stored one, as
            // long as the name still matches.
            passwordInput.setText("******");
        }

        // Runs after the last-account prefill and overrides it. As long as a quick-login account
        // exists, its name and decrypted password are shown instead.
        final String password = gcInternal.getStoredString(KEY_AUTO_PASSWORD);
        if (password != null) {
            final String userName = gcInternal.getStoredString(KEY_AUTO_NICKNAME);
            accountInput.setText(userName);
            passwordInput.setText(gcInternal.getCipher().decrypt(password));
            // Dropping the password variation shows the generated digits in the clear.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    final void showSinaLogin(final Context context) {
        loginMode = MODE_SINA;
        buildLoginForm(context, formContainer, loginMode);

        // 预先将上次登录的用户数据填入对话框
        final DGCInternal gcInternal = this.gcInternal;
        accountInput.setHint(gcInternal.getString("fengyun_sina_login_account_hint"));
        // The saved user is used only when the last login was also a Sina login, so a user of
        // another mode never appears here.
        final String lastLoginUser = gcInternal.getStoredString(KEY_LAST_SINA_USER);
        final int type = gcInternal.getStoredInt(KEY_LAST_LOGIN_TYPE);
        if ((type == MODE_SINA) && (lastLoginUser != null)) {
            accountInput.setText(lastLoginUser);
            passwordInput.setText("******");
        }
    }

    /**
     * Same steps as showSinaLogin, with the Renren hint, key and mode.
     */
    final void showRenrenLogin(final Context context) {
        loginMode = MODE_RENREN;
        buildLoginForm(context, formContainer, loginMode);

        // 预先将上次登录的用户数据填入对话框
        final DGCInternal gcInternal = this.gcInternal;
        accountInput.setHint(gcInternal.getString("fengyun_renren_login_account_hint"));
        final String lastLoginUser = gcInternal.getStoredString(KEY_LAST_RENREN_USER);
        final int type = gcInternal.getStoredInt(KEY_LAST_LOGIN_TYPE);
        if ((type == MODE_RENREN) && (lastLoginUser != null)) {
            accountInput.setText(lastLoginUser);
            passwordInput.setText("******");
        }
    }

    /**
     * Replaces the login rows with a register form. The caller passes loginForm as ll1, so the
     * rows are cleared and refilled in the same container and the mode chooser below stays.
     */
    private void showRegisterForm(final Context context, final LinearLayout ll1) {
        // Read by the Return button so it can go back to the form of the current mode.
        isRegisterShown = true;
        loginForm.removeAllViews();

        final DGCInternal gcInternal = this.gcInternal;
        final float density = this.density;

        LinearLayout ll3 = null;
        LinearLayout.LayoutParams ll4 = null;
        EditText input = null;
        TextView tv1 = null;
        StateImageButton button = null;

        // 添加用户名输入
        ll3 = new LinearLayout(context);
        ll3.setGravity(Gravity.CENTER);
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.topMargin = (int)(20 * density);
        ll4.leftMargin = (int)(50 * density);
        ll4.rightMargin = (int)(50 * density);
        ll1.addView(ll3, ll4);

        tv1 = new TextView(context);
        tv1.setTextSize(18);
        tv1.setTextColor(COLOR_LABEL);
        tv1.setText(gcInternal.getString("chat_register_account"));
        ll3.addView(tv1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        // Rebinding the field means register reads this new input, not the login form's.
        accountInput = input;
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTextColor(0xffffffff);
        input.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
        input.setSingleLine(true);
        input.setHint(gcInternal.getString("chat_register_hint_account"));
        input.setSingleLine();

        ll4 = new LinearLayout.LayoutParams(-1, inputHeight);
        ll4.leftMargin = (int)(10 * density);
        ll3.addView(input, ll4);

        // 添加用户密码输入
        ll3 = new LinearLayout(context);
        ll3.setGravity(Gravity.CENTER);
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.topMargin = (int)(10 * density);
        ll4.leftMargin = (int)(50 * density);
        ll4.rightMargin = (int)(50 * density);
        ll1.addView(ll3, ll4);

        tv1 = new TextView(context);
        tv1.setTextSize(18);
        tv1.setTextColor(COLOR_LABEL);
        tv1.setText(gcInternal.getString("chat_register_pwd"));
        ll3.addView(tv1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        input = new EditText(context);
        // This password field keeps the default input type, so the typed password is visible.
        passwordInput = input;
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTextColor(0xffffffff);
        input.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
        input.setSingleLine(true);
        input.setHint(gcInternal.getString("chat_register_hint_pwd"));

        ll4 = new LinearLayout.LayoutParams(-1, inputHeight);
        ll4.leftMargin = (int)(10 * density);
        ll3.addView(input, ll4);

        // 添加确定和返回按钮
        ll3 = new LinearLayout(context);
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll3.setGravity(Gravity.CENTER);
        ll4.topMargin = (int)(20 * density);
        ll1.addView(ll3, ll4);

        button = new StateImageButton(context,
                gcInternal.getDrawable("register_normal.png"),
                gcInternal.getDrawable("register_normal_selected.png"),
                gcInternal.getDrawable("sign_up_bg.png"));
        // Confirm runs register, which validates the fields and sends the request.
        button.setId(ID_REGISTER_CONFIRM);
        button.setOnClickListener(clickListener);
        ll3.addView(button, new LinearLayout.LayoutParams(-2, -2));

        button = new StateImageButton(context,
                gcInternal.getDrawable("return_normal.png"),
                gcInternal.getDrawable("return_selected.png"),
                gcInternal.getDrawable("sign_up_bg.png"));
        // The Return branch of ForumClickListener rebuilds the form and resets isRegisterShown.
        button.setId(ID_RETURN_BUTTON);
        button.setOnClickListener(clickListener);

        ll4 = new LinearLayout.LayoutParams(-2, -2);
        ll4.leftMargin = (int)(10 * density);
        ll3.addView(button, ll4);
    }

    /**
     * 构建登录界面
     * 
     * @param context 上下文
     * @param formView 登录区域
     * @param loginMode 登录模式
     */
    final void buildLoginForm(final Context context, final LinearLayout formView, final int loginMode) {
        final DGCInternal gcInternal = this.gcInternal;
        final float density = this.density;

        // Each build replays the slide-in, so switching modes animates the label again.
        playFengshenAnimation();

        // Removes the previous form and the previous mode chooser, because both live in formView.
        formView.removeAllViews();

        // 表单容器
        final LinearLayout formContainer = new LinearLayout(context);
        // showRegisterForm later clears and reuses this container.
        this.loginForm = formContainer;
        formContainer.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(-1, -2);
        formView.addView(formContainer, ll);

        LinearLayout ll3 = null;
        LinearLayout.LayoutParams ll4 = null;
        EditText input = null;
        TextView tv1 = null;
        StateImageButton button = null;
        LoginImageButton button2 = null;

        // 添加用户名输入
        ll3 = new LinearLayout(context);
        // Horizontal row: label then input. Both are MATCH_PARENT wide, so the weights share out
        // the negative extra space.
        ll3.setGravity(Gravity.CENTER_VERTICAL);
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.leftMargin = (int)(50 * density);
        ll4.rightMargin = (int)(50 * density);
        ll4.topMargin = (int)(20 * density);
        formContainer.addView(ll3, ll4);

        tv1 = new TextView(context);
        tv1.setTextSize(18);
        tv1.setTextColor(COLOR_LABEL);
        tv1.setText(gcInternal.getString("chat_username_label"));
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        // Worked split for row width W: the two children want 2W, so the excess is -W. The label
        // gets W-0.78W = 0.22W and the input W-0.22W = 0.78W, about a 22/78 split before the 15 dp
        // margin.
        ll4.weight = 0.78f;
        ll3.addView(tv1, ll4);

        input = new EditText(context);
        // Every form build replaces accountInput and passwordInput. Callers set hints and text
        // only after this method returns.
        accountInput = input;
        input.setTextColor(0xffffffff);
        input.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
        input.setSingleLine(true);

        ll4 = new LinearLayout.LayoutParams(-1, inputHeight);
        ll4.leftMargin = (int)(15 * density);
        ll4.weight = 0.22000003f;
        ll3.addView(input, ll4);

        // 添加用户密码输入
        ll3 = new LinearLayout(context);
        // The row is 20 dp taller than the field, to make room for the field's 10 dp top margin.
        ll4 = new LinearLayout.LayoutParams(-1, inputHeight + (int)(20 * density));
        ll3.setGravity(Gravity.CENTER_VERTICAL);
        ll4.leftMargin = (int)(50 * density);
        ll4.rightMargin = (int)(50 * density);
        ll4.topMargin = (int)(10 * density);
        formContainer.addView(ll3, ll4);

        tv1 = new TextView(context);
        tv1.setTextSize(18);
        tv1.setTextColor(COLOR_LABEL);
        tv1.setText(gcInternal.getString("chat_pwd_label"));
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.weight = 0.78f;
        ll3.addView(tv1, ll4);

        input = new EditText(context);
        passwordInput = input;
        input.setGravity(Gravity.CENTER_VERTICAL);
        input.setTextColor(0xffffffff);
        input.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
        input.setSingleLine(true);
        // Masks the password. showAccountLogin and autoRegister may later switch it to plain text.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(gcInternal.getString("chat_modify_pwd"));

        ll4 = new LinearLayout.LayoutParams(-1, inputHeight);
        ll4.topMargin = (int)(10 * density);
        ll4.leftMargin = (int)(15 * density);
        ll4.weight = 0.22000003f;
        ll3.addView(input, ll4);

        // 添加登陆按钮
        button2 = new LoginImageButton(context,
                gcInternal.getDrawable("login_btn_normal.png"),
                gcInternal.getDrawable("login_btn_selected.png"),
                gcInternal.getDrawable("login_normal.png"));
        // A LinearLayout with an image label, made clickable through its listener. login reads the
        // current fields when it is pressed.
        button2.setId(ID_LOGIN_BUTTON);
        button2.setOnClickListener(clickListener);
        button2.setGravity(Gravity.CENTER_HORIZONTAL);

        ll4 = new LinearLayout.LayoutParams(-2, -2);
        ll4.topMargin = (int)(10 * density);
        ll4.gravity = Gravity.CENTER_HORIZONTAL;
        formContainer.addView(button2, ll4);

        // 注册等按钮区
        ll3 = new LinearLayout(context);
        ll3.setGravity(Gravity.CENTER);
        ll4 = new LinearLayout.LayoutParams(-1, -2);
        ll4.topMargin = (int)(18 * density);
        formContainer.addView(ll3, ll4);

        // Sign Up is always present. The second button depends on the mode.
        button = new StateImageButton(context,
                gcInternal.getDrawable("sign_up_normal.png"),
                gcInternal.getDrawable("sign_up_selected.png"),
                gcInternal.getDrawable("sign_up_bg.png"));
        button.setId(ID_SIGN_UP);
        button.setOnClickListener(clickListener);
        final LinearLayout.LayoutParams ll5 = new LinearLayout.LayoutParams(-2, -2);
        ll3.addView(button, ll5);

        // The account mode offers Quick Login only when no account was saved when the dialog was
        // built, and Update Account otherwise. The other modes offer Return.
        if (loginMode == MODE_LOGIN) {
            if (noLocalAccount) {
                button = new StateImageButton(context,
                        gcInternal.getDrawable("quickly_login_normal.png"),
                        gcInternal.getDrawable("quickly_login_selected.png"),
                        gcInternal.getDrawable("sign_up_bg.png"));
                button.setOnClickListener(clickListener);
                button.setId(ID_QUICK_LOGIN);
                ll3.addView(button, new LinearLayout.LayoutParams(-2, -2));
            } else {
                button = new StateImageButton(context,
                        gcInternal.getDrawable("update_account_normal.png"),
                        gcInternal.getDrawable("update_account_selected.png"),
                        gcInternal.getDrawable("sign_up_bg.png"));
                button.setId(ID_UPDATE_ACCOUNT);
                button.setOnClickListener(clickListener);
                ll3.addView(button, new LinearLayout.LayoutParams(-2, -2));
            }
        } else {
            button = new StateImageButton(context,
                    gcInternal.getDrawable("return_normal.png"),
                    gcInternal.getDrawable("return_selected.png"),
                    gcInternal.getDrawable("sign_up_bg.png"));
            button.setId(ID_RETURN_BUTTON);
            button.setOnClickListener(clickListener);
            ll3.addView(button, new LinearLayout.LayoutParams(-2, -2));
        }

        // Called last so the chooser sits below the form, with the halo of loginMode visible.
        buildThirdPartyLogin(context, formView, loginMode);
    }

    private void openBbs() {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/forum.php?mod=forumdisplay&fid=177"));
        // NEW_TASK is added to the intent. Any failure to start the viewer is swallowed, so the
        // dialog stays as it was.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void showQqLogin(final Context context) {
        final DGCInternal gcInternal = this.gcInternal;
        // Builds an empty QQ-mode form under the overlay. Both fields are blanked so no prefill
        // shows through.
        loginMode = MODE_QQ;
        buildLoginForm(context, formContainer, loginMode);

        accountInput.setText("");
        accountInput.setHint("");
        passwordInput.setText("");
        passwordInput.setHint("");

        final RelativeLayout ol = new RelativeLayout(context);
        // The web page lives in progressOverlay, so the back key and hideProgress remove it like a
        // spinner. QqLoginCallback clears the previous overlay before this runs.
        progressOverlay = ol;
        ol.setBackgroundColor(0x66000000);
        ol.setClickable(true);
        LayoutParams rll = new LayoutParams(-1, -1);
        rootLayout.addView(ol, rll);

        final TextView tv = new TextView(context);
        String text = gcInternal.getString("login_qq_progress");
        // The text is a format string for the progress value. If it does not format, plain "0%" is
        // shown.
        try {
            tv.setText(String.format(text, "0%"));
        } catch (final Exception e) {
            e.printStackTrace();
            tv.setText("0%");
        }
        tv.setTextSize(18);
        tv.setTextColor(0xffffff00);
        rll = new LayoutParams(-2, -2);
        rll.addRule(RelativeLayout.CENTER_IN_PARENT);
        ol.addView(tv, rll);

        WebView.enablePlatformNotifications();
        final WebView wv = new WebView(context);
        rll = new LayoutParams(-1, -2);
        rll.addRule(RelativeLayout.CENTER_IN_PARENT);
        rll.leftMargin = (int)(15 * density);
        rll.rightMargin = (int)(15 * density);
        ol.addView(wv, rll);
        wv.setFocusable(true);
        wv.requestFocus(View.FOCUS_DOWN);
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // JavaScript is enabled for the loaded page, and the client below watches its address
        // changes.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setSupportZoom(true);
        // The chrome client rewrites tv with the load percentage on each progress update.
        wv.setWebChromeClient(new ProgressWebChromeClient(this, tv, text, gcInternal, context));
        wv.setWebViewClient(new LoginWebViewClient(this, gcInternal, context, wv));
        // webUrl was set by QqLoginCallback from the server's answer just before this method was
        // posted.
        wv.loadUrl(webUrl);
    }

    /**
     * Shown after a quick-login registration succeeds. Its confirm button logs in with the
     * generated account that autoRegister put in the fields.
     */
    private void showLoginFirstTips() {
        final Activity activity = this.activity;
        final DGCInternal gcInternal = this.gcInternal;
        final float density = this.density;

        final RelativeLayout ol = new RelativeLayout(activity);
        // Stored as tipsOverlay so the back key can close it. The ModifyAccountRunnable panel uses
        // the same slot.
        tipsOverlay = ol;
        ol.setBackgroundColor(0x66000000);
        ol.setClickable(true);
        LayoutParams rll = new LayoutParams(-1, -1);
        rootLayout.addView(ol, rll);

        final LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setBackgroundDrawable(gcInternal.getDrawable("bg.png"));
        rll = new LayoutParams(-1, -2);
        rll.addRule(RelativeLayout.CENTER_IN_PARENT);
        ol.addView(ll, rll);

        // 标题
        TextView tv = new TextView(activity);
        tv.setTextColor(0xffffffff);
        tv.setText(gcInternal.getString("TIPS"));
        tv.setTextSize(18);
        LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(-2, -2);
        lll.topMargin = (int)(30 * density);
        ll.addView(tv, lll);

        // 提示语
        tv = new TextView(activity);
        tv.setText(gcInternal.getString("tips_login_first"));
        tv.setTextColor(0xff0d0101);
        tv.setTextSize(18);
        lll = new LinearLayout.LayoutParams(-1, -2);
        lll.leftMargin = (int)(60 * density);
        lll.rightMargin = (int)(60 * density);
        lll.topMargin = (int)(50 * density);
        // Weight 1 lets the message take the space left in the vertical box between title and
        // button.
        lll.weight = 1.0f;
        ll.addView(tv, lll);

        // 确定按钮
        final AffirmButton button = new AffirmButton(activity);
        button.setDrawables(gcInternal.getDrawable("affirm_normal01.png"), gcInternal.getDrawable("affirm_selected01.png"));
        lll = new LinearLayout.LayoutParams(-2, -2);
        lll.bottomMargin = (int)(28 * density);
        ll.addView(button, lll);

        // The listener removes this overlay and then calls login.
        button.setOnClickListener(new LoginFirstTipsClickListener(this, ol));
    }

    /**
     * 生成游戏中心自定义用户名
     */
    private static String generateUsername() {
        // Produces the four-letter prefix plus 7 random digits, e.g. 11 characters in all. It
        // starts with a letter and has only letters and digits, so it fits the name rule that
        // register applies.
        final Random random = new Random();
        final StringBuilder name = new StringBuilder("sgfs".length() + 7);
        name.append("sgfs");
        for (int i = 0; i < 7; i++) {
            name.append(random.nextInt(10));
        }
        return name.toString();
    }

    /**
     * 生成游戏中心自动登陆密码
     */
    static String generatePassword() {
        // Six digits drawn from SecureRandom, 10^6 possible values. Leading zeros are kept because
        // the result is a String, e.g. "048213".
        final Random random = new SecureRandom();
        final StringBuilder password = new StringBuilder(6);
        final int length = DIGITS.length;
        for (int i = 0; i < 6; i++) {
            password.append(DIGITS[random.nextInt(length)]);
        }
        return password.toString();
    }

    /**
     * 自动注册
     */
    private void autoRegister() {
        // The spinner covers the form until AutoRegisterCallback hides it on success or
        // onLoginFailed hides it on failure.
        showProgress();

        final String userName = generateUsername();
        final String password = generatePassword();

        // The fields must hold the generated pair before registration ends. The first-login tips'
        // confirm calls login, which reads them back.
        accountInput.setText(userName);
        // Makes the generated password readable so the player can note it.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
        passwordInput.setText(password);

        // AutoRegisterCallback.run sends the register request from the pool thread and receives
        // its answer as the callback.
        ThreadPool.getExecutor().execute(new AutoRegisterCallback(this, userName, password));
    }

    /**
     * Back first closes the progress or QQ overlay, rebuilding the account form. Otherwise it
     * closes the tips or modify overlay. Only with neither present does Dialog's default back
     * handling run.
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Checked before tipsOverlay, so when both exist one press removes only the progress
            // layer.
            if (progressOverlay != null) {
                showAccountLogin(activity);
                rootLayout.removeView(progressOverlay);
                progressOverlay = null;
                return ret;
            }
            if (tipsOverlay != null) {
                rootLayout.removeView(tipsOverlay);
                tipsOverlay = null;
                return ret;
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // The search key is consumed and does nothing.
            return ret;
        }
        // Any other key, or back with no overlay, goes to Dialog's own handling.
        ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    private void showModifyAccountDialog(final boolean isFromCache) {
        // The panel is built on the main thread, directly when already there, otherwise by
        // posting. Each call adds a new panel.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new ModifyAccountRunnable(isFromCache).run();
        } else {
            gcInternal.post(new ModifyAccountRunnable(isFromCache));
        }
    }

    /**
     * 显示 Toast消息，可以在子线程中
     * 
     * @see Toast
     */
    private void showToast(final String msg) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Toast.makeText(gcInternal.getContext(), msg, Toast.LENGTH_SHORT).show();
        } else {
            gcInternal.post(new ToastTask(this, msg));
        }
    }

    /**
     * 衍生版游戏中心自定义注册方法
     */
    private void register() {
        // Reads the register form's fields, which showRegisterForm bound to accountInput and
        // passwordInput. Leading and trailing spaces are trimmed before every check.
        final DGCInternal gcInternal = this.gcInternal;
        final String userName = accountInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();

        // 如果账号或密码为空
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            showToast(gcInternal.getString("fengyun_register_failed_empty"));
            return;
        }

        // The name must be a letter followed by 5 to 31 letters or digits, so 6 to 32 in all.
        // "a12345" passes, while "abc12" (too short) and "1abcde" (starts with a digit) fail.
        if (!userName.matches("[a-zA-Z][a-zA-Z0-9]{5,31}")) {
            showToast(gcInternal.getString("fengyun_register_username_invalid"));
            return;
        }

        // 如果密码不合法
        if (password.length() < 6 || password.length() > 32) {
            showToast(gcInternal.getString("fengyun_register_password_invalid"));
            return;
        }

        // Each failed check above returns with a toast and no spinner. Only valid input reaches
        // the request.
        showProgress();

        // The third argument is passed as null. RegisterCallback logs the new account in on
        // success.
        GameCenterApi.register(userName, password, null, new RegisterCallback(this, gcInternal, userName, password));
    }

    /*
     * “登陆”按钮事件
     */
    private void login(final int loginMode) {
        // The loginMode argument decides the "******" shortcut, and the field this.loginMode
        // decides which request is sent. Every caller passes d.loginMode, so both are the same.
        final DGCInternal gcInternal = this.gcInternal;
        String userName = null;
        String password = null;

        userName = accountInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();

        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // The masked text counts as a stored password only when the name equals the last user
            // saved for the mode. If the name was edited, the code falls through and sends
            // "******" as typed.
            if (password.equals("******")) {
                if (((loginMode == MODE_LOGIN) && (userName.equals(AccountStore.getInstance(gcInternal.getContext()).getLastAccount())))
                        || ((loginMode == MODE_SINA) && (userName.equals(gcInternal.getStoredString(KEY_LAST_SINA_USER))))
                        || ((loginMode == MODE_RENREN) && (userName.equals(gcInternal.getStoredString(KEY_LAST_RENREN_USER))))) {
                    showProgress();
                    // Posted, so the spinner is on screen before the stored password is decrypted
                    // and the request is sent.
                    gcInternal.post(new CachedLoginCallback(this, gcInternal, userName, password));
                    return;
                }
            }

            showProgress();

            // The account mode sends a RequestFactory request with the name and password. Other
            // modes go through thirdPartyLogin.
            if (this.loginMode == MODE_LOGIN) {
                final Request request = RequestFactory.create(0);
                request.addParam("login_name", userName);
                request.addParam(LoginDialog.KEY_LOGIN_PASSWORD, password);
                request.setCallback(new PasswordLoginCallback(this, gcInternal,
                        userName, password));
                request.send();
            } else {
                int method;
                // Mode to method string: MODE_RENREN gives "2", MODE_SINA gives "1", and any other
                // mode gives "0". CachedLoginCallback uses the same mapping for the first two.
                switch (loginMode) {
                    case MODE_RENREN:
                        method = 2;
                        break;
                    case MODE_SINA:
                        method = 1;
                        break;
                    default:
                        method = 0;
                        break;
                }
                final ThirdPartyLoginCallback account = new ThirdPartyLoginCallback(
                        this, gcInternal, userName, password);
                GameCenterApi.thirdPartyLogin(gcInternal.getGameKey(), String.valueOf(method), userName, password, gcInternal.getDeviceId(),
                        account);
            }
        } else {
            // An empty name or password only shows a toast. No request is made and the spinner
            // stays hidden.
            showToast(gcInternal.getString("fengyun_login_failed_empty"));
        }
    }

    /**
     * 显示登陆失败的提示
     */
    private void onLoginFailed(final RequestError error) {
        // Callers may be on a worker thread. hideProgress and showToast both handle that.
        hideProgress();
        final String reason = gcInternal.getString("fengyun_login_failed");
        // The message reads "reason, detail"; a missing reason reads "null".
        final String msg = reason + ", " + gcInternal.getErrorMessage(error);
        showToast(msg);
    }

    /**
     * 保存玩家信息
     */
    private void onPlayerLoaded(final PlayerResult response,
            final HashMap<String, String> extras) {
        // Shared success path of every login. It saves the account, then loads the game data, and
        // PlayerLoadCallback finishes the dialog.
        final DGCInternal gcInternal = this.gcInternal;
        final Player player = response.player;
        // The saved account feeds the next dialog's prefill and its noLocalAccount check.
        AccountStore.getInstance(gcInternal.getContext()).saveAccount(player.id, player.nickname);
        // extras carries session_id, which PlayerLoadCallback hands to the listener.
        GameCenterApi.loadPlayerData(player.id, token, new PlayerLoadCallback(this, gcInternal, extras));
    }

    /**
     * 显示 正在加载中提示 可以在子线程中调用
     * 
     * @see LoginDialog#showProgressTask
     */
    final void showProgress() {
        // ShowProgressTask adds a layer only when none exists, so repeated calls leave a single
        // spinner.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            showProgressTask.run();
        } else {
            gcInternal.post(showProgressTask);
        }
    }

    /**
     * 隐藏 正在加载中提示 可以在子线程中调用
     * 
     * @see LoginDialog#hideProgressTask
     */
    final void hideProgress() {
        // Also removes the QQ web overlay, because that overlay occupies progressOverlay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            hideProgressTask.run();

        } else {
            gcInternal.post(hideProgressTask);
        }
    }

    /**
     * 设置回调
     * 
     * @param listener 用户注册的回调
     */
    public final void setListener(final LoginCallback listener) {
        // Must be set before any login completes, because PlayerLoadCallback calls the listener
        // directly.
        this.listener = listener;
    }

    /**
     * Builds the account-change panel as a dimmed overlay. Its rows depend on whether a
     * quick-login account exists and whether the current player already has a password.
     */
    final class ModifyAccountRunnable implements Runnable {

        /** 外部包装类 */
        LoginDialog dialog = LoginDialog.this;

        /**
         * Kept as given. run decides the panel's shape from stored values and the current player
         * instead.
         */
        boolean isFromCache;

        public ModifyAccountRunnable(final boolean isFromCache) {
            this.isFromCache = isFromCache;
        }

        @Override
        public final void run() {
            final Activity activity = dialog.activity;
            final DGCInternal gcInternal = dialog.gcInternal;
            // True while a quick-login account exists. The panel then asks for a new name and
            // password, and the old password comes from storage.
            final boolean loginEnabled = gcInternal.getStoredString(KEY_AUTO_NICKNAME) != null;
            float density = dialog.density;

            LinearLayout.LayoutParams ll = null;

            // Slides the label away while the panel is open. The confirm and close paths slide it
            // back.
            dialog.playFengyunAnimation();

            final RelativeLayout ol = new RelativeLayout(activity);
            // Stored in tipsOverlay so the back key and the confirm path can remove it.
            dialog.tipsOverlay = ol;
            ol.setBackgroundColor(0x66000000);
            ol.setClickable(true);
            LayoutParams rll = new LayoutParams(-1, -1);
            dialog.rootLayout.addView(ol, rll);

            final LinearLayout ll1 = new LinearLayout(activity);
            ll1.setOrientation(LinearLayout.VERTICAL);
            ll1.setGravity(Gravity.CENTER_HORIZONTAL);
            ll1.setBackgroundDrawable(gcInternal.getDrawable("bg.png"));
            rll = new LayoutParams(-1, -2);
            rll.addRule(RelativeLayout.CENTER_IN_PARENT);
            ol.addView(ll1, rll);

            // 标题
            final TextView tv = new TextView(activity);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(0xffffffff);
            tv.setText(gcInternal.getString("chat_modify_account_label"));
            tv.setTextSize(18);
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.topMargin = (int)(40 * density);
            ll1.addView(tv, ll);

            // 用户名
            final int labelMargin = (int)(12 * density);
            // Old-name row. It is shown only for a named account, with the name filled in and
            // locked.
            final LinearLayout oldAccountRow = new LinearLayout(activity);
            ll = new LinearLayout.LayoutParams(-1, -2);
            oldAccountRow.setGravity(Gravity.CENTER_VERTICAL);
            ll.topMargin = (int)(30 * density);
            ll.leftMargin = (int)(50 * density);
            ll.rightMargin = (int)(50 * density);
            ll1.addView(oldAccountRow, ll);

            TextView label = new TextView(activity);
            label.setTextSize(18);
            label.setTextColor(COLOR_LABEL);
            label.setText(gcInternal.getString("label_old_username"));
            final LinearLayout.LayoutParams lll = new LinearLayout.LayoutParams(-1, -2);
            // By the same negative-space split as the login form, weight 0.63 leaves the label
            // about 37% and the input about 63% of the row.
            lll.weight = 0.63f;
            oldAccountRow.addView(label, lll);

            final EditText oAccountInput = new EditText(activity);
            oAccountInput.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
            oAccountInput.setSingleLine(true);
            oAccountInput.setTextColor(0xffffffff);
            ll = new LinearLayout.LayoutParams(-1, dialog.inputHeight);
            ll.weight = 0.37f;
            oldAccountRow.addView(oAccountInput, ll);

            // 旧密码
            final LinearLayout oldPasswordRow = new LinearLayout(activity);
            oldPasswordRow.setGravity(Gravity.CENTER_VERTICAL);
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.topMargin = labelMargin;
            ll.leftMargin = (int)(50 * density);
            ll.rightMargin = (int)(50 * density);
            ll1.addView(oldPasswordRow, ll);

            label = new TextView(activity);
            label.setTextSize(18);
            label.setTextColor(COLOR_LABEL);
            label.setText(gcInternal.getString("label_old_pwd"));
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.weight = 0.63f;
            oldPasswordRow.addView(label, ll);

            final EditText oPasswordInput = new EditText(activity);
            oPasswordInput.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
            oPasswordInput.setSingleLine(true);
            oPasswordInput.setTextColor(0xffffffff);
            oPasswordInput.setHint(gcInternal.getString("fengyun_modify_hint_old_password"));
            // The old password is masked. The two "new" fields keep the default input type and
            // stay readable.
            oPasswordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ll = new LinearLayout.LayoutParams(-1, dialog.inputHeight);
            ll.weight = 0.37f;
            oldPasswordRow.addView(oPasswordInput, ll);

            // 新用户名
            final LinearLayout newAccountRow = new LinearLayout(activity);
            newAccountRow.setGravity(Gravity.CENTER_VERTICAL);
            final LinearLayout.LayoutParams newAccountParams = new LinearLayout.LayoutParams(-1, -2);
            newAccountParams.topMargin = labelMargin;
            newAccountParams.leftMargin = (int)(50 * density);
            newAccountParams.rightMargin = (int)(50 * density);
            ll1.addView(newAccountRow, newAccountParams);

            label = new TextView(activity);
            label.setId(1120);
            label.setTextSize(18);
            label.setTextColor(COLOR_LABEL);
            label.setText(gcInternal.getString("label_new_username"));
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.weight = 0.63f;
            newAccountRow.addView(label, ll);

            final EditText nAccountInput = new EditText(activity);
            nAccountInput.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
            nAccountInput.setSingleLine(true);
            nAccountInput.setTextColor(0xffffffff);
            nAccountInput.setId(1121);
            nAccountInput.setHint(gcInternal.getString("fengyun_modify_hint_new_account"));
            ll = new LinearLayout.LayoutParams(-1, dialog.inputHeight);
            ll.weight = 0.37f;
            newAccountRow.addView(nAccountInput, ll);

            // 新密码
            LinearLayout tl = new LinearLayout(activity);
            tl.setGravity(Gravity.CENTER_VERTICAL);
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.topMargin = labelMargin;
            ll.leftMargin = (int)(50 * density);
            ll.rightMargin = (int)(50 * density);
            ll1.addView(tl, ll);

            label = new TextView(activity);
            label.setId(1130);
            label.setTextSize(18);
            label.setTextColor(COLOR_LABEL);
            label.setText(gcInternal.getString("label_new_pwd"));
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.weight = 0.63f;
            tl.addView(label, ll);

            final EditText nPasswordInput = new EditText(activity);
            nPasswordInput.setBackgroundDrawable(gcInternal.getDrawable("login_input_bg.9.png"));
            nPasswordInput.setSingleLine(true);
            nPasswordInput.setTextColor(0xffffffff);
            nPasswordInput.setId(1131);
            nPasswordInput.setHint(gcInternal.getString("fengyun_modify_hint_new_password"));
            ll = new LinearLayout.LayoutParams(-1, dialog.inputHeight);
            ll.weight = 0.37f;
            tl.addView(nPasswordInput, ll);

            // 已有密码的正式账号只修改密码，否则隐藏旧账号输入
            if (!loginEnabled && gcInternal.getCurrentPlayer().hasPassword) {
                // Named account with a password: only the password changes, so the new-name row is
                // hidden.
                newAccountRow.setVisibility(View.GONE);
                oAccountInput.setText(gcInternal.getCurrentPlayer().nickname);
                oAccountInput.setEnabled(false);
            } else {
                // Quick-login or password-less account: a new name and password are asked for and
                // the old-name and old-password rows are hidden. In this case the confirm listener
                // reads the hidden old-password field as an empty string unless a quick-login
                // password is stored.
                oldAccountRow.setVisibility(View.GONE);
                oldPasswordRow.setVisibility(View.GONE);
                // With the two upper rows gone, the new-name row takes their 30 dp top margin.
                // requestLayout applies the changed params.
                newAccountParams.topMargin = (int)(30 * density);
                newAccountRow.requestLayout();
            }

            // 提交按钮
            tl = new LinearLayout(activity);
            tl.setGravity(Gravity.CENTER_HORIZONTAL);
            ll = new LinearLayout.LayoutParams(-1, -2);
            ll.leftMargin = (int)(30 * density);
            ll.rightMargin = (int)(30 * density);
            ll.topMargin = (int)(20 * density);
            ll.bottomMargin = (int)(15 * density);
            ll1.addView(tl, ll);

            StateImageButton button = new StateImageButton(activity,
                    gcInternal.getDrawable("affirm_normal.png"),
                    gcInternal.getDrawable("affirm_selected.png"),
                    gcInternal.getDrawable("sign_up_bg.png"));
            ll = new LinearLayout.LayoutParams(-2, -2);
            ll.rightMargin = (int)(20 * density);
            tl.addView(button, ll);
            // The listener gets the three editable fields. For a named account the name comes from
            // the current player, not from the locked input.
            button.setOnClickListener(new ModifyAccountConfirmListener(this, loginEnabled, gcInternal, nAccountInput, nPasswordInput, oPasswordInput));

            button = new StateImageButton(activity,
                    gcInternal.getDrawable("btn_close_normal.png"),
                    gcInternal.getDrawable("btn_close_selected.png"),
                    gcInternal.getDrawable("sign_up_bg.png"));
            tl.addView(button, new LinearLayout.LayoutParams(-2, -2));
            // Closing removes the panel and replays the slide-in without changing anything stored.
            button.setOnClickListener(new ModifyAccountCloseListener(this, ol, gcInternal));
        }
    }

    /**
     * Stores what a login of the mode leaves for the next dialog: the mode, the user of that mode,
     * and the name and encrypted password that the cached path logs in with.
     */
    private static void remember(final DGCInternal gc, final int mode, final String user, final String password) {
        // The password is encrypted with gcInternal's cipher before storing. CachedLoginCallback
        // decrypts it later.
        gc.setStoredInt(KEY_LAST_LOGIN_TYPE, mode);
        gc.setStoredString(KEY_LOGIN_ACCOUNT, user);
        gc.setStoredString(KEY_LOGIN_PASSWORD, gc.getCipher().encrypt(password));
        // MODE_LOGIN writes no per-mode user key. Its last user comes from AccountStore instead.
        if (mode == MODE_SINA) {
            gc.setStoredString(KEY_LAST_SINA_USER, user);
        } else if (mode == MODE_RENREN) {
            gc.setStoredString(KEY_LAST_RENREN_USER, user);
        }
    }

    /** What a login answers beside the player, handed on to the result. */
    private static HashMap<String, String> extras(final JSONObject data) {
        final HashMap<String, String> extras = new HashMap<String, String>();
        // optString returns "" when the answer has no session_id, so the map always holds the key.
        extras.put("session_id", data.optString("session_id"));
        return extras;
    }

    /** Shows the selected drawable while pressed, the normal one otherwise. */
    private static StateListDrawable states(final Drawable normal, final Drawable selected) {
        final StateListDrawable states = new StateListDrawable();
        // The first matching state set wins. The empty set matches every state, so it must come
        // after the pressed entry or the pressed image would never show.
        states.addState(new int[] {android.R.attr.state_pressed}, selected);
        states.addState(new int[0], normal);
        return states;
    }

    /** Routes the click of every view that carries one of the ID_ values; the hotline has none. */
    static final class ForumClickListener implements View.OnClickListener {
        private final LoginDialog d;

        ForumClickListener(final LoginDialog d) {
            this.d = d;
        }

        @Override
        public void onClick(final View v) {
            // Each mode switch and the register form are built with the dialog's activity.
            final Activity a = d.activity;
            switch (v.getId()) {
                case ID_BBS:
                    d.openBbs();
                    break;
                case ID_LOGIN_BUTTON:
                    d.login(d.loginMode);
                    break;
                case ID_SIGN_UP:
                    // Passes the current loginForm, which showRegisterForm clears and fills with
                    // register rows.
                    d.showRegisterForm(a, d.loginForm);
                    break;
                case ID_REGISTER_CONFIRM:
                    d.register();
                    break;
                case ID_RETURN_BUTTON:
                    // From the register form back to the form of the mode; from another mode to the account form.
                    if (d.isRegisterShown && d.loginMode == MODE_SINA) {
                        d.showSinaLogin(a);
                    } else if (d.isRegisterShown && d.loginMode == MODE_RENREN) {
                        d.showRenrenLogin(a);
                    } else {
                        d.showAccountLogin(a);
                    }
                    // Cleared after any Return, so the next Return from a Sina or Renren form goes
                    // to the account form.
                    d.isRegisterShown = false;
                    break;
                case ID_UPDATE_ACCOUNT:
                    d.showModifyAccountDialog(false);
                    break;
                case ID_QUICK_LOGIN:
                    // Registers a generated account. Login happens only after the player confirms
                    // the first-login tips.
                    d.autoRegister();
                    break;
                case ID_ACCOUNT_BUTTON:
                    d.showAccountLogin(a);
                    break;
                case ID_XINLANG_BUTTON:
                    d.showSinaLogin(a);
                    break;
                case ID_RENREN_BUTTON:
                    d.showRenrenLogin(a);
                    break;
                case ID_QQ_BUTTON:
                    // The same request the constructor sends for a stored MODE_QQ. The spinner
                    // covers the dialog until QqLoginCallback or onLoginFailed removes it.
                    d.showProgress();
                    GameCenterApi.thirdPartyLogin(d.gcInternal.getGameKey(), "4", "qq", "qq",
                            d.gcInternal.getDeviceId(), new QqLoginCallback(d, a, d.gcInternal));
                    break;
                default:
                    break;
            }
        }
    }

    /** Covers the dialog with a dimmed layer and a spinner that swallows taps. */
    static final class ShowProgressTask implements Runnable {
        private final LoginDialog d;

        ShowProgressTask(final LoginDialog d) {
            this.d = d;
        }

        @Override
        public void run() {
            // Adds nothing while any layer, spinner or QQ page, already occupies progressOverlay.
            if (d.progressOverlay == null) {
                final RelativeLayout ol = new RelativeLayout(d.activity);
                // 0x66 alpha is 102 of 255, about 40% black. Being clickable makes the layer
                // absorb taps meant for the form.
                ol.setBackgroundColor(0x66000000);
                ol.setClickable(true);
                final LayoutParams rl = new LayoutParams(-2, -2);
                rl.addRule(RelativeLayout.CENTER_IN_PARENT);
                ol.addView(new ProgressBar(d.activity), rl);
                d.rootLayout.addView(ol, new LayoutParams(-1, -1));
                d.progressOverlay = ol;
            }
        }
    }

    /** Removes the progress layer, or the QQ page that stands in its place. */
    static final class HideProgressTask implements Runnable {
        private final LoginDialog d;

        HideProgressTask(final LoginDialog d) {
            this.d = d;
        }

        @Override
        public void run() {
            // Removing a view that is not attached leaves the layout unchanged, and the slot is
            // cleared in either case.
            d.rootLayout.removeView(d.progressOverlay);
            d.progressOverlay = null;
        }
    }

    /**
     * Posted by showToast when the message comes from a worker thread, so Toast is only created on
     * the main thread.
     */
    static final class ToastTask implements Runnable {
        private final LoginDialog d;
        private final String msg;

        ToastTask(final LoginDialog d, final String msg) {
            this.d = d;
            this.msg = msg;
        }

        @Override
        public void run() {
            Toast.makeText(d.gcInternal.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    /** An image button over a background. */
    static final class StateImageButton extends ImageView {
        StateImageButton(final Context context, final Drawable normal, final Drawable selected, final Drawable background) {
            super(context);
            setBackgroundDrawable(background);
            setImageDrawable(states(normal, selected));
        }
    }

    /** The login button: its background shows the state, its label image stays. */
    static final class LoginImageButton extends LinearLayout {
        LoginImageButton(final Context context, final Drawable normal, final Drawable selected, final Drawable label) {
            super(context);
            setBackgroundDrawable(states(normal, selected));
            final ImageView labelView = new ImageView(context);
            labelView.setImageDrawable(label);
            addView(labelView);
        }
    }

    /**
     * Image-only button with no background. Its images come later through setDrawables.
     */
    static final class AffirmButton extends ImageView {
        AffirmButton(final Context context) {
            super(context);
        }

        /**
         * Normal and pressed images, the same pairing StateImageButton uses.
         */
        void setDrawables(final Drawable normal, final Drawable selected) {
            setImageDrawable(states(normal, selected));
        }
    }

    /** Login with a name and password, in the current mode: remembered, then the player is loaded. */
    static class PasswordLoginCallback implements Request.Callback {
        final LoginDialog d;
        final DGCInternal gc;
        final String user;
        final String password;

        PasswordLoginCallback(final LoginDialog d, final DGCInternal gc, final String user, final String password) {
            this.d = d;
            this.gc = gc;
            this.user = user;
            this.password = password;
        }

        @Override
        public void onSuccess(final JSONObject data) {
            // Mode is read from the dialog when the answer arrives. The stored password is the
            // real one: the cached path passes the decrypted value, not "******".
            remember(gc, d.loginMode, user, password);
            // The login answer serves both as the player data and as the source of session_id.
            d.onPlayerLoaded(new PlayerResult(data), extras(data));
        }

        @Override
        public void onFailure(final RequestError error) {
            // Hides the spinner and shows the failure toast.
            d.onLoginFailed(error);
        }
    }

    /**
     * Same success and failure handling as a name/password login, under a type used for the Sina
     * and Renren requests.
     */
    static final class ThirdPartyLoginCallback extends PasswordLoginCallback {
        ThirdPartyLoginCallback(final LoginDialog d, final DGCInternal gc, final String user, final String password) {
            super(d, gc, user, password);
        }
    }

    /**
     * Runs on the main thread for a remembered user shown with "******": logs in with the stored
     * password when the name is the one stored, else with the text as typed.
     */
    static final class CachedLoginCallback implements Runnable {
        private final LoginDialog d;
        private final DGCInternal gc;
        private final String user;
        private final String password;

        CachedLoginCallback(final LoginDialog d, final DGCInternal gc, final String user, final String password) {
            this.d = d;
            this.gc = gc;
            this.user = user;
            this.password = password;
        }

        @Override
        public void run() {
            final String stored = gc.getStoredString(KEY_LOGIN_PASSWORD);
            // The stored password is used only when it exists and the typed name equals
            // KEY_LOGIN_ACCOUNT. Otherwise the typed text, "******", is sent.
            final String pwd = stored != null && user.equals(gc.getStoredString(KEY_LOGIN_ACCOUNT))
                    ? gc.getCipher().decrypt(stored) : password;
            // Branches on the current mode the same way login does. The callbacks then remember
            // the decrypted password again.
            if (d.loginMode == MODE_LOGIN) {
                final Request request = RequestFactory.create(0);
                request.addParam("login_name", user);
                request.addParam(KEY_LOGIN_PASSWORD, pwd);
                request.setCallback(new PasswordLoginCallback(d, gc, user, pwd));
                request.send();
            } else {
                // MODE_SINA sends "1" and any other mode "2", matching login's mapping for Sina
                // and Renren.
                GameCenterApi.thirdPartyLogin(gc.getGameKey(), d.loginMode == MODE_SINA ? "1" : "2", user, pwd,
                        gc.getDeviceId(), new ThirdPartyLoginCallback(d, gc, user, pwd));
            }
        }
    }

    /** A registration logs the new account in. */
    static final class RegisterCallback extends PasswordLoginCallback {
        /**
         * Used by register. On success the new account is logged in without a second request.
         */
        RegisterCallback(final LoginDialog d, final DGCInternal gc, final String user, final String password) {
            super(d, gc, user, password);
        }

        @Override
        public void onSuccess(final JSONObject data) {
            // Always remembered as MODE_LOGIN, even when the register form was opened from the
            // Sina or Renren form.
            remember(gc, MODE_LOGIN, user, password);
            d.onPlayerLoaded(new PlayerResult(data), extras(data));
        }

        @Override
        public void onFailure(final RequestError error) {
            // Registration failures get their own toast text instead of onLoginFailed's
            // login-failed text.
            d.hideProgress();
            d.showToast(gc.getString("fengyun_register_failed") + ", " + gc.getErrorMessage(error));
        }
    }

    /**
     * Registers the generated account and keeps its name and encrypted password; the first-login
     * tips then show, and their confirm button logs in.
     */
    static final class AutoRegisterCallback implements Runnable, Request.Callback {
        /**
         * Both the task run on the thread pool and the callback of the request it sends.
         */
        private final LoginDialog d;
        private final String user;
        private final String password;

        AutoRegisterCallback(final LoginDialog d, final String user, final String password) {
            this.d = d;
            this.user = user;
            this.password = password;
        }

        @Override
        public void run() {
            // Runs on a pool thread. The callback methods below may be called from another thread,
            // so they hide progress through hideProgress and post UI work.
            GameCenterApi.register(user, password, null, this);
        }

        @Override
        public void onSuccess(final JSONObject data) {
            final DGCInternal gc = d.gcInternal;
            // No login happens yet. The next showAccountLogin shows these values, and the modify
            // panel treats the account as quick-login while they exist.
            gc.setStoredString(KEY_AUTO_NICKNAME, user);
            gc.setStoredString(KEY_AUTO_PASSWORD, gc.getCipher().encrypt(password));
            // The spinner goes first, so the tips overlay does not sit under it.
            d.hideProgress();
            // The tips view is built through gc.post, on the main thread.
            gc.post(new Runnable() {
                @Override
                public void run() {
                    d.showLoginFirstTips();
                }
            });
        }

        @Override
        public void onFailure(final RequestError error) {
            d.onLoginFailed(error);
        }
    }

    /** The player's game data ends the login: the dialog closes and the result goes to the listener. */
    static final class PlayerLoadCallback implements Request.Callback {
        private final LoginDialog d;
        private final DGCInternal gc;
        private final HashMap<String, String> extras;

        PlayerLoadCallback(final LoginDialog d, final DGCInternal gc, final HashMap<String, String> extras) {
            this.d = d;
            this.gc = gc;
            this.extras = extras;
        }

        @Override
        public void onSuccess(final JSONObject data) {
            // The current player is set before dismissing, so code run from onResult sees the
            // logged-in player.
            gc.setCurrentPlayer(new PlayerResult(data).player);
            d.hideProgress();
            // dismiss and the listener run in that order through gc.post, after hideProgress.
            gc.post(new Runnable() {
                @Override
                public void run() {
                    d.dismiss();
                    // Arguments in order: the token given to the constructor, game_id, open_id
                    // (empty when absent), and session_id from the login answer or the QQ address.
                    d.listener.onResult(d.token, data.optString("game_id"), data.optString("open_id"), extras.get("session_id"));
                }
            });
        }

        @Override
        public void onFailure(final RequestError error) {
            d.onLoginFailed(error);
        }
    }

    /** The QQ login answers the address of the QQ page, which then shows in the web overlay. */
    static final class QqLoginCallback implements Request.Callback {
        private final LoginDialog d;
        private final Activity activity;
        private final DGCInternal gc;

        QqLoginCallback(final LoginDialog d, final Activity activity, final DGCInternal gc) {
            this.d = d;
            this.activity = activity;
            this.gc = gc;
        }

        @Override
        public void onSuccess(final JSONObject data) {
            // An answer without "url" leaves webUrl as an empty string.
            d.webUrl = data.optString("url");
            // Frees progressOverlay before showQqLogin puts the web page into that slot.
            d.hideProgress();
            gc.post(new Runnable() {
                @Override
                public void run() {
                    d.showQqLogin(activity);
                }
            });
        }

        @Override
        public void onFailure(final RequestError error) {
            d.onLoginFailed(error);
        }
    }

    /** Shows the QQ page's loading progress in the overlay's text. */
    static final class ProgressWebChromeClient extends WebChromeClient {
        private final TextView tv;
        private final String text;

        ProgressWebChromeClient(final LoginDialog d, final TextView tv, final String text, final DGCInternal gc,
                final Context context) {
            // Only the text view and the format string are kept, because only they are used for
            // updates.
            this.tv = tv;
            this.text = text;
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // newProgress runs from 0 to 100. For example, 45 is formatted into the text as "45%".
            tv.setText(String.format(text, newProgress + "%"));
        }
    }

    /**
     * Watches the QQ page: the address it hands its result to (.../qq/result?id=..&nickname=..
     * &session_id=..) closes the overlay and completes the login.
     */
    static final class LoginWebViewClient extends WebViewClient {
        private final LoginDialog d;
        private final DGCInternal gc;
        private final WebView wv;

        LoginWebViewClient(final LoginDialog d, final DGCInternal gc, final Context context, final WebView wv) {
            this.d = d;
            this.gc = gc;
            this.wv = wv;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Any other address loads normally inside the web view.
            if (!url.contains("/qq/result")) {
                return false;
            }
            final Uri uri = Uri.parse(url);
            final HashMap<String, String> result = new HashMap<String, String>();
            // Copies each query parameter once. For a repeated name, getQueryParameter returns the
            // first value.
            for (final String name : uri.getQueryParameterNames()) {
                result.put(name, uri.getQueryParameter(name));
            }
            // Stops the result page from loading, since the login continues in code.
            wv.stopLoading();
            // Only the mode is stored. The next dialog starts the QQ request directly.
            gc.setStoredInt(KEY_LAST_LOGIN_TYPE, MODE_QQ);
            d.hideProgress();
            // hideProgress removes the web overlay, and showProgress then puts a spinner in the
            // freed slot until the player data arrives.
            d.showProgress();
            // The same map serves as the player JSON and as extras, so session_id comes from the
            // result address.
            d.onPlayerLoaded(new PlayerResult(new JSONObject(result)), result);
            return true;
        }
    }

    /** Closes the first-login tips and logs in with the generated account. */
    static final class LoginFirstTipsClickListener implements View.OnClickListener {
        private final LoginDialog d;
        private final View overlay;

        LoginFirstTipsClickListener(final LoginDialog d, final View overlay) {
            this.d = d;
            this.overlay = overlay;
        }

        @Override
        public void onClick(final View v) {
            // Clears the slot too, so the back key does not try to remove this overlay again.
            d.rootLayout.removeView(overlay);
            d.tipsOverlay = null;
            // loginMode is MODE_LOGIN here, because Quick Login exists only in the account form.
            // The fields still hold the generated name and plain password, so the normal login
            // path runs.
            d.login(d.loginMode);
        }
    }

    /**
     * Sends the account change: a quick-login account, or one without a password, gets a name
     * and password of its own; a named account a new password.
     */
    static final class ModifyAccountConfirmListener implements View.OnClickListener {
        private final LoginDialog d;
        private final boolean loginEnabled;
        private final DGCInternal gc;
        private final EditText newAccount;
        private final EditText newPassword;
        private final EditText oldPassword;

        ModifyAccountConfirmListener(final ModifyAccountRunnable panel, final boolean loginEnabled, final DGCInternal gc,
                final EditText newAccount, final EditText newPassword, final EditText oldPassword) {
            // Both listeners are created from inside the panel and reach the dialog through it.
            this.d = panel.dialog;
            this.loginEnabled = loginEnabled;
            this.gc = gc;
            this.newAccount = newAccount;
            this.newPassword = newPassword;
            this.oldPassword = oldPassword;
        }

        @Override
        public void onClick(final View v) {
            final Player player = gc.getCurrentPlayer();
            // Decided again at click time with the same test as the panel. A named account keeps
            // its nickname and skips the name check.
            final boolean named = !loginEnabled && player.hasPassword;
            final String name = named ? player.nickname : newAccount.getText().toString().trim();
            final String password = newPassword.getText().toString().trim();
            // Same name rule as register: a letter followed by 5 to 31 letters or digits.
            if (!named && !name.matches("[a-zA-Z][a-zA-Z0-9]{5,31}")) {
                d.showToast(gc.getString("fengyun_register_username_invalid"));
                return;
            }
            // The new password must be 6 to 32 characters after trimming, e.g. "12345" fails.
            if (password.length() < 6 || password.length() > 32) {
                d.showToast(gc.getString("fengyun_register_password_invalid"));
                return;
            }
            // For a quick-login account the stored encrypted password is decrypted and sent.
            // Otherwise the old-password field is read, which is empty when that row was hidden.
            final String old = loginEnabled ? gc.getCipher().decrypt(gc.getStoredString(KEY_AUTO_PASSWORD))
                    : oldPassword.getText().toString().trim();
            d.showProgress();
            // A null name asks for a password-only change on named accounts.
            GameCenterApi.modifyAccount(player.id, old, named ? null : name, password, new Request.Callback() {
                @Override
                public void onSuccess(final JSONObject data) {
                    // Clearing both quick-login keys stops showAccountLogin from filling in the
                    // generated account, and the next panel treats this as a named account.
                    gc.setStoredString(KEY_AUTO_NICKNAME, null);
                    gc.setStoredString(KEY_AUTO_PASSWORD, null);
                    // From here on the player is named and has a password.
                    gc.setCurrentPlayer(new Player(player.id, name, true));
                    AccountStore.getInstance(gc.getContext()).saveAccount(player.id, name);
                    // Remembered as an account login with the new password. The "******" placed in
                    // the fields below therefore takes the cached path to this password.
                    remember(gc, MODE_LOGIN, name, password);
                    d.hideProgress();
                    d.showToast(gc.getString("fengyun_modify_success"));
                    gc.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread through gc.post. It closes the panel and
                            // slides the label back in.
                            d.rootLayout.removeView(d.tipsOverlay);
                            d.tipsOverlay = null;
                            d.playFengshenAnimation();
                            // Fills the form with the new name and the mask, so pressing Login
                            // next logs in with the remembered password.
                            d.accountInput.setText(name);
                            d.passwordInput.setText("******");
                        }
                    });
                }

                @Override
                public void onFailure(final RequestError error) {
                    d.hideProgress();
                    d.showToast(gc.getString("fengyun_modify_failed") + ", " + gc.getErrorMessage(error));
                }
            });
        }
    }

    /**
     * Closes the modify panel without sending anything and clears tipsOverlay.
     */
    static final class ModifyAccountCloseListener implements View.OnClickListener {
        private final LoginDialog d;
        private final View overlay;

        ModifyAccountCloseListener(final ModifyAccountRunnable panel, final View overlay, final DGCInternal gc) {
            this.d = panel.dialog;
            this.overlay = overlay;
        }

        @Override
        public void onClick(final View v) {
            // Removes the overlay captured at build time, which is the panel created by the same
            // run.
            d.rootLayout.removeView(overlay);
            d.tipsOverlay = null;
            d.playFengshenAnimation();
        }
    }

    /**
     * 登录完成的回调
     */
    public interface LoginCallback {

        /**
         * Called once per finished login, on the main thread after the dialog is dismissed. The
         * arguments are the dialog's token, game_id, open_id and session_id.
         */
        void onResult(final String first, final String second, final String third, final String fourth);
    }

}
