/*
 * A FrameLayout holding a single-line EditText and a close button, both created in init. A menu
 * item given to setMenuItem opens it with an animation, focuses the field and raises the keyboard.
 * The close button, or a submitted query the listener does not claim, clears the field and hides
 * the keyboard and the bar. Every text change, including the clearing on close, goes to the
 * OnQueryTextListener, and opening and closing are reported to the SearchViewListener.
 */
package com.meldevo.lekinbufaktnew.ui.material;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.meldevo.lekinbufaktnew.R;
import com.meldevo.lekinbufaktnew.ui.material.animation.AnimationHelper;

/**
 * Search bar laid over the toolbar. It is hidden until its menu item is clicked, then shows a
 * query field and a close button. Its children are built in code.
 */
public class MaterialSearchView extends FrameLayout {
    private EditText queryText;
    /**
     * Both listeners may be null, and every call site checks them.
     */
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context) {
        super(context);
        init(context);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.WHITE);
        // It starts GONE, so its width stays 0 until it is first shown, which sends the first
        // showSearch to the non-circular animation.
        setVisibility(GONE);

        // 48 dp is both the close button's side and the field's right margin; at density 2 it is
        // 96 px.
        int buttonSize = dp(48);

        queryText = new EditText(context);
        queryText.setSingleLine(true);
        queryText.setInputType(InputType.TYPE_CLASS_TEXT);
        queryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        queryText.setHint(R.string.search);
        queryText.setTextColor(Color.BLACK);
        queryText.setHintTextColor(Color.GRAY);
        queryText.setBackgroundColor(Color.TRANSPARENT);
        queryText.setPadding(dp(16), 0, dp(16), 0);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        // The margin keeps typed text from running under the close button at the end.
        textParams.rightMargin = buttonSize;
        addView(queryText, textParams);

        ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        addView(closeButton, new LayoutParams(buttonSize, buttonSize, Gravity.END | Gravity.CENTER_VERTICAL));

        // Soft keyboards report IME_ACTION_SEARCH, often with a null event; a hardware Enter
        // arrives as key events, and only the down press counts, so one press submits once.
        queryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
                    submitQuery();
                    return true;
                }
                return false;
            }
        });

        queryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called for every edit, including with an empty string when closeSearch clears
                // the field; the listener's return value is ignored.
                if (queryTextListener != null) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener queryTextListener) {
        this.queryTextListener = queryTextListener;
    }

    public void setOnSearchViewListener(SearchViewListener searchViewListener) {
        this.searchViewListener = searchViewListener;
    }

    /**
     * Clicking the item opens the search bar.
     */
    public void setMenuItem(MenuItem menuItem) {
        // Returning true consumes the click, so the activity's onOptionsItemSelected is not called
        // for this item.
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showSearch();
                return true;
            }
        });
    }

    /**
     * Circular reveal needs API 21 and a view that has been laid out before; otherwise the bar
     * scales and fades in.
     */
    private void showSearch() {
        AnimationHelper.AnimationCallback callback = new AnimationHelper.AnimationCallback() {
            @Override
            public boolean shouldSkipCacheOnStart(View view) {
                return false;
            }

            @Override
            public boolean shouldSkipCacheOnEnd(View view) {
                return false;
            }

            @Override
            public boolean onCancel(View view) {
                return false;
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getWidth() > 0) {
            AnimationHelper.circularReveal(this, callback);
        } else {
            AnimationHelper.appearAnimated(this, 0, callback);
        }
        setVisibility(VISIBLE);

        // Focus comes first because showSoftInput acts on the focused view.
        queryText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(queryText, 0);
        }

        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    /**
     * Clears the field and hides the bar and the keyboard.
     */
    private void closeSearch() {
        // Clearing comes first, so onQueryTextChange receives an empty string while the bar is
        // still visible.
        queryText.setText(null);
        queryText.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
        }
        // The bar is hidden before the listener is told, so onSearchViewClosed finds it already
        // GONE.
        setVisibility(GONE);

        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    /**
     * An empty query is ignored. The bar closes unless the listener reports it handled the query.
     */
    private void submitQuery() {
        // The query is trimmed first: "  cats " submits "cats", and a query of only spaces counts
        // as empty and leaves the bar open.
        String query = queryText.getText().toString().trim();
        if (query.length() == 0) {
            return;
        }
        // A listener returning true keeps the bar open with its text; no listener, or a false
        // return, closes it.
        if (queryTextListener == null || !queryTextListener.onQueryTextSubmit(query)) {
            closeSearch();
        }
    }

    private int dp(int value) {
        // applyDimension returns a float that the cast truncates: 16 dp at density 1.5 is 24 px,
        // and 48 dp at density 1.33 is 63.84, which becomes 63.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
