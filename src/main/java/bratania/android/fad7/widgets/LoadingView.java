package bratania.android.fad7.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.R;
import bratania.android.underdogs.IdRes;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.underdogs.StringRes;

/**
 * Class {@link LoadingView} is a view to notify users about progress (in loading, saving, etc.)
 * with a hyper-easy way to manage information on a {@link View}. Particularly, it provides
 * {@link #setPartnerView(android.view.View) partner view}, which is a contextual
 * approximate target&lt;{@link View}&gt; of this {@link LoadingView}, often is (or is involved
 * with) the content of the page. Hence, when this {@link LoadingView} displays, its
 * {@link #getPartnerView() partner view} will be hidden.
 * <p/>
 * In order to use it in your XML layout, follow these steps:
 * <ol>
 * <li>Add <code>xmlns:res-auto="http://schemas.android.com/apk/res-auto/bratania.android.fad7.widgets"</code>
 * to your layout file.</li>
 * <li>Add your {@link LoadingView}:
 * <pre>
 * &lt;bratania.android.fad7.widgets.LoadingView
 *     android:id="@+id/loading"
 *     android:layout_width="match_parent"
 *     android:layout_height="200dp"
 *     android:visibility="gone"
 *     res-auto:fad7_f5f48ccd__partnerView="@+id/fragment_a" /&gt;
 *
 * &lt;fragment
 *     android:id="@+id/fragment_a"
 *     android:name="com.company.MyFragmentA"
 *     android:layout_width="match_parent"
 *     android:layout_height="match_parent" /&gt;</pre>
 * <p>
 * Your code may look like this:
 * <pre>
 * LoadingView loadingView = (LoadingView)findViewById(R.id.loading);</p>
 * <p>
 * void updateSomething() {
 *     ...
 *
 *     loadingView.showProgressBar();
 *     doSomething(new AsyncTask&lt;Void, Void, Void&gt;() {
 *         &#064;Override
 *         void onPostExecute() {
 *             ...
 *
 *             loadingView.hide();
 *         }
 *     });
 * }
 * </pre>
 * </li>
 * <li>Make sure your code will hide the view when needed:
 * <pre>
 * &#064;Override
 * protected void onPause() {
 *     super.onPause();
 *
 *     loadingView.hide();
 * }</pre>
 * </li>
 * </ol>
 * </p>
 *
 */
public class LoadingView extends LinearLayout {
    /**
     * NO_ID means no partner. The id is turned into a view lazily by getPartnerView().
     */
    private int partnerViewId = View.NO_ID;
    /**
     * Cached lookup result. It stays null until a lookup succeeds or a view is set directly.
     */
    private View partnerView;
    private ProgressBar progressBar;
    private TextView textInfo;

    public LoadingView(Context context) {
        super(context);
        init(null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Shared by all constructors. attrs is null only for the code-only constructor, and then no
     * partner id is read.
     */
    private final void init(@Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs,
                    R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try {
                // A missing attribute leaves the partner id at NO_ID.
                partnerViewId = a.getResourceId(
                        R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView,
                        View.NO_ID);
            } finally {
                a.recycle();
            }
        }

        // Keeps an id given in XML or by the caller. Only a view without an id gets the default
        // id.
        if (getId() == View.NO_ID)
            setId(R.id.fad7_f5f48ccd__widget__loading_view);

        // Stacks the inflated progress bar and text view vertically.
        setOrientation(VERTICAL);
        {
            // The same padding goes on all four sides, as whole pixels from the dimension
            // resource.
            final int padding = getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
            setPadding(padding, padding, padding, padding);
        }

        // attachToRoot is true, so the layout's children become children of this view. The two
        // lookups below depend on this having run first.
        LayoutInflater.from(getContext())
                .inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);

        // Every show and hide call dereferences these fields. If the layout lacks either id,
        // findViewById returns null and those calls throw NullPointerException.
        progressBar = findViewById(R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo = findViewById(R.id.fad7_f5f48ccd__widget__loading_view__text__info);
    }

    /**
     * Gets the progress bar. You can also use this method to set {@link
     * android.widget.ProgressBar#setIndeterminateDrawable(android.graphics.drawable.Drawable)
     * indeterminate drawable} of the progress bar.
     *
     * @return the progress bar.
     */
    @NonNull
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Gets the text view. You can also use this method to:
     * <ul>
     *     <li>{@link TextView#setPadding(int, int, int, int) set padding};</li>
     *     <li>{@link TextView#setTextColor(android.content.res.ColorStateList) set text color};</li>
     *     <li>{@link TextView#setBackgroundResource(int) set background drawable} for it.</li>
     * </ul>
     *
     * @return the text view.
     */
    @NonNull
    public TextView getTextView() {
        return textInfo;
    }

    /**
     * Gets the partner view. This is for optimization: once a reference to {@link View} is found,
     * it will be kept for later using.
     *
     * @return the partner view, or {@code null} if not set.
     */
    @Nullable
    public View getPartnerView() {
        // Only the parent's subtree is searched, so the partner must be a sibling of this view or
        // inside one. With no parent yet nothing is found, and since the cache stays null the
        // lookup runs again on the next call.
        if (partnerView == null && partnerViewId != View.NO_ID) {
            final ViewParent parent = getParent();
            if (parent instanceof View)
                partnerView = ((View) parent).findViewById(partnerViewId);
        }
        return partnerView;
    }

    /**
     * Sets visibility for the partner view.
     *
     * @param visibility can be value of {@link View#INVISIBLE} or {@link View#VISIBLE} or
     *                   {@link View#GONE}.
     */
    protected void setPartnerViewVisibility(int visibility) {
        // Without a resolvable partner, only this view's own visibility changes.
        View partnerView = getPartnerView();
        if (partnerView != null)
            partnerView.setVisibility(visibility);
    }

    /**
     * Sets {@link #getPartnerView() partner view}.
     *
     * @param partnerViewId the id of partner view.
     * @see #getPartnerView()
     * @see #setPartnerViewVisibility(int)
     */
    public void setPartnerView(@IdRes int partnerViewId) {
        // Dropping the cached view makes the next getPartnerView() look up the new id.
        this.partnerViewId = partnerViewId;
        this.partnerView = null;
    }

    /**
     * Sets {@link #getPartnerView() partner view}.
     *
     * @param partnerView partner view.
     * @see #getPartnerView()
     * @see #setPartnerViewVisibility(int)
     */
    public void setPartnerView(@Nullable View partnerView) {
        // The view is cached as given, with no lookup, so it need not sit under this view's
        // parent. A view without an id still works, because the cache is returned before the id is
        // consulted.
        this.partnerView = partnerView;
        this.partnerViewId = partnerView != null
                ? partnerView.getId()
                : View.NO_ID;
    }

    /**
     * Shows up Progress bar with default settings. By default, the progress bar is:
     * <ul>
     * <li>Always visible until {@link #hide()} is called.</li>
     * <li>Set <code>indeterminate</code> to {@code true}.</li>
     * </ul>
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @see #showProgressBar(boolean)
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBar() {
        showProgressBar(true);
    }

    /**
     * Shows up Progress bar with given <code>indeterminate</code> setting.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param indeterminate <code>indeterminate</code> setting of the progress bar.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBar(boolean indeterminate) {
        // Earlier text is hidden, not cleared. It reappears if showTextView() is later called
        // without a message.
        textInfo.setVisibility(View.GONE);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(View.VISIBLE);

        // The partner is hidden on every show call, whatever its visibility was before.
        setPartnerViewVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows up Progress bar as <code>determinate</code>, and use given <code>max</code> and
     * <code>progress</code> for {@link ProgressBar#setMax(int)} and {@link
     * ProgressBar#setProgress(int)} respectively.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param max      calls {@code progressBar.setMax(max)}
     * @param progress calls {@code progressBar.setProgress(progress)}
     * @see #showProgressBar()
     * @see #showProgressBar(boolean)
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBar(int max, int progress) {
        textInfo.setVisibility(View.GONE);
        // Determinate mode must be on, or max and progress are not drawn.
        progressBar.setIndeterminate(false);
        // Max is set before progress because ProgressBar clamps progress to the current max. In
        // the other order, progress 150 with max 200 would be cut to an old max of 100.
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows up a text info, in case you don't want to use Progress bar. The text info is visible
     * until {@link #hide()} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param resMsg the message id from resource to show up.
     */
    public void showTextView(@StringRes int resMsg) {
        // getText keeps any styling spans of the resource string. An unknown id throws
        // Resources.NotFoundException.
        showTextView(getResources().getText(resMsg));
    }

    /**
     * Shows up a text info, in case you don't want to use Progress bar. The text info is visible
     * until {@link #hide() hide} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param msg the message to show up.
     */
    public void showTextView(@Nullable CharSequence msg) {
        // A null message shows an empty text view, since TextView treats null as empty text.
        textInfo.setText(msg);
        showTextView();
    }

    /**
     * Shows up the text view and hides the progress bar.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @see #showTextView(int)
     * @see #showTextView(CharSequence)
     */
    public void showTextView() {
        // The progress bar keeps its last mode, max and progress; it is only hidden.
        progressBar.setVisibility(View.GONE);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows up both Progress bar (with default settings) and text view. By default, the progress
     * bar is:
     * <ul>
     * <li>Always visible until {@link #hide()} is called.</li>
     * <li>Set <code>indeterminate</code> to {@code true}.</li>
     * </ul>
     * The text info is visible until {@link #hide()} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param resMsg a resource Id of a {@link CharSequence} of information to be shown.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBarAndTextView(@StringRes int resMsg) {
        showProgressBarAndTextView(getResources().getText(resMsg));
    }

    /**
     * Shows up both Progress bar (with default settings) and text view. By default, the progress
     * bar is:
     * <ul>
     * <li>Always visible until {@link #hide()} is called.</li>
     * <li>Set <code>indeterminate</code> to {@code true}.</li>
     * </ul>
     * The text info is visible until {@link #hide()} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param msg information to be shown.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBarAndTextView(@Nullable CharSequence msg) {
        showProgressBarAndTextView(true, msg);
    }

    /**
     * Shows up both Progress bar (with given <code>indeterminate</code>) and text view. The text
     * info is visible until {@link #hide() hide} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param indeterminate <code>indeterminate</code> setting of the Progress bar.
     * @param msg           information to be shown.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBarAndTextView(boolean indeterminate, @Nullable CharSequence msg) {
        // Only the mode changes here. Max and progress keep the values from any earlier
        // determinate call.
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(View.VISIBLE);
        textInfo.setText(msg);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows up both Progress bar (with given <code>max</code> and <code>progress</code>) and text
     * view. The text info is visible until {@link #hide() hide} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param max      <code>max</code> value of the Progress bar.
     * @param progress <code>progress</code> value of the Progress bar.
     * @param resMsg   a resource Id of a {@link CharSequence} of information to be shown.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, CharSequence)
     */
    public void showProgressBarAndTextView(int max, int progress, @StringRes int resMsg) {
        showProgressBarAndTextView(max, progress, getResources().getText(resMsg));
    }

    /**
     * Shows up both Progress bar (with given <code>max</code> and <code>progress</code>) and text
     * view. The text info is visible until {@link #hide() hide} is called.
     * <p>
     * Also this method hides {@link #getPartnerView() partner view}.
     * </p>
     *
     * @param max      <code>max</code> value of the Progress bar.
     * @param progress <code>progress</code> value of the Progress bar.
     * @param msg      information to be shown.
     * @see #showProgressBar()
     * @see #showProgressBarAndTextView(CharSequence)
     * @see #showProgressBarAndTextView(boolean, CharSequence)
     * @see #showProgressBarAndTextView(int, int, int)
     */
    public void showProgressBarAndTextView(int max, int progress, @Nullable CharSequence msg) {
        // Same order as showProgressBar(int, int): determinate first, then max, then progress, so
        // progress is not clamped to an older max.
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
        textInfo.setText(msg);
        textInfo.setVisibility(View.VISIBLE);

        setPartnerViewVisibility(View.GONE);
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides this view.
     * <p>
     * Also this method shows {@link #getPartnerView() partner view}.
     * </p>
     */
    public void hide() {
        // This view is hidden before the partner is shown. The partner always becomes VISIBLE,
        // even if it was hidden before the matching show call, because its earlier visibility is
        // not stored.
        setVisibility(View.GONE);

        setPartnerViewVisibility(View.VISIBLE);
    }
}
