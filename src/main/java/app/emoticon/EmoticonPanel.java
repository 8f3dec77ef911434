/*
 * Shows an emoticon picker whose views are inflated from a ViewStub on the first show, and edits a
 * host EditText. initPager wires an EmoticonPagerAdapter over the manager's groups, a TabPagerSync
 * for the tabs, and a row of page-indicator dots for the pages of the current group. Panel cells
 * insert into or delete from the EditText given to setEditText, while animated emoticons go as
 * text to the EmoticonSelectedListener. setEditText must be called before panel cells are used,
 * because the insert and delete paths read editText without a null check.
 */
package app.emoticon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.cisco.im.intune.R;
import com.cisco.jabber.fte.AnchoredFteOverlay;
import com.cisco.jabber.fte.EmoticonFteOverlay;
import com.cisco.jabber.service.JcfServiceManager;
import com.google.android.material.tabs.TabLayout;

import app.compat.ViewUtils;
import app.ui.emoticons.AccessibilitySpanUtils;
import app.ui.emoticons.Emoticon;
import app.ui.emoticons.EmoticonManager;
import telemetry.TelemetryReporter;

/**
 * Emoticon picker panel inflated from a view stub; inserts emoticons into an edit text.
 */
public class EmoticonPanel implements EmoticonPanelAdapter.PanelClickListener, EmoticonAdapter.EmoticonClickListener,
        EmoticonPanelAdapter.PanelLongClickListener, View.OnClickListener {

    public interface EmoticonSelectedListener {

        void onEmoticonSelected(String text);
    }

    private final ViewStub stub;

    private Context context;

    private View rootView;

    private ViewPager viewPager;

    private LinearLayout indicatorContainer;

    private TabPagerSync tabSync;

    private EmoticonPagerAdapter pagerAdapter;

    private EmoticonSelectedListener listener;

    private EditText editText;

    /**
     * Overlay created on show while the first tab is selected, and removed from its parent on
     * hide.
     */
    private AnchoredFteOverlay service;

    public EmoticonPanel(Context context, ViewStub stub){
        this.context = context;
        this.stub = stub;
    }

    private void bindService() {
        service = EmoticonFteOverlay.create(context);
        if(service != null) {
            service.showInActivity();
        }
    }

    /**
     * If a range is selected, the range is deleted. Otherwise one step back from the caret removes
     * the whole emoticon span ending there, or else a single character. For example, a caret at 10
     * with a 3-character emoticon before it deletes 7 to 10, and a caret at 0 deletes nothing.
     */
    private void deleteSelection() {
        final int selectionStart = editText.getSelectionStart();
        final int selectionEnd = editText.getSelectionEnd();
        if(selectionEnd > selectionStart) {
            editText.getEditableText().delete(selectionStart, selectionEnd);
        } else {
            if(selectionStart > 0) {
                final int emoticonCount = AccessibilitySpanUtils.findEmoticonLength(context, editText.getEditableText(), selectionStart);
                if(emoticonCount > 0) {
                    editText.getEditableText().delete(selectionStart - emoticonCount, selectionStart);
                } else {
                    editText.getEditableText().delete(selectionStart - 1, selectionStart);
                }
            }
        }
    }

    /**
     * Runs once, from show, because a ViewStub can be inflated only once.
     */
    private void initPager() {
        rootView = stub.inflate();
        viewPager = ViewUtils.requireViewByIdOrThrow(rootView, R.id.pager);
        pagerAdapter = new EmoticonPagerAdapter(EmoticonManager.getGroups());
        pagerAdapter.setPanelClickListener(this);
        pagerAdapter.setEmoticonClickListener(this);
        pagerAdapter.setPanelLongClickListener(this);
        // attach computes the page counts and sets this adapter on the pager, so it must run
        // before getGroupSize below, which reads the splitter that attach builds.
        pagerAdapter.attach(viewPager);

        final TabLayout tabLayout = ViewUtils.requireViewByIdOrThrow(rootView, R.id.tabs);
        tabSync = new TabPagerSync(pagerAdapter);
        tabSync.attachTabLayout(tabLayout);

        indicatorContainer = ViewUtils.requireViewByIdOrThrow(rootView, R.id.pageindicatorcontainer);

        updateIndicators(pagerAdapter.getGroupSize(0), 0);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // size is the page count of the selected page's group and current is the page's
                // index within that group, so swiping into another group rebuilds the dots.
                final int size = pagerAdapter.getGroupSizeAt(position);
                final int current = pagerAdapter.getOffsetInGroup(position);
                updateIndicators(size, current);
                sendAccessibilityUpdate();
            }
        });
    }

    private void highlightIndicator(int selectedPos) {
        if(selectedPos < indicatorContainer.getChildCount()) {
            for(int i=0; i<indicatorContainer.getChildCount(); i++) {
                indicatorContainer.getChildAt(i).setActivated(false);
            }
            indicatorContainer.getChildAt(selectedPos).setActivated(true);
            indicatorContainer.setContentDescription(context.getString(
                    R.string.label_swipe_pager, selectedPos + 1));
        }
    }

    private void sendAccessibilityUpdate() {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (!accessibilityManager.isEnabled()) {
            return;
        }

        // Sent only when accessibility is on, so that the indicator's updated content description
        // is picked up after a page change.
        indicatorContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Rebuilds the page indicator dots when the page count changes, then highlights the selected one.
     */
    private void updateIndicators(int count, int selectedPos) {
        if (indicatorContainer.getChildCount() != count) {
            if (indicatorContainer.getChildCount() > 0) {
                indicatorContainer.removeAllViews();
            }
            for (int i = 0; i < count; i++) {
                View indicator = LayoutInflater.from(rootView.getContext()).inflate(R.layout.page_indicator_item, indicatorContainer, false);
                // The tag is the dot's index within the group; onClick reads it back to choose the
                // page.
                indicator.setTag(i);
                indicator.setOnClickListener(this);
                indicator.setContentDescription(context.getString(R.string.page_indicator_contain_description, i + 1));
                indicatorContainer.addView(indicator);
            }
        }
        highlightIndicator(selectedPos);
    }

    @Override
    public void onEmoticonClick(AdapterView<?> parent, View view, int position, long id) {

        // The emoticon's text goes only to the listener, not into editText. The chat service and
        // telemetry are notified even when no listener is set.
        final Emoticon emoticon = (Emoticon) parent.getItemAtPosition(position);

        if (listener != null) {
            listener.onEmoticonSelected(emoticon.getText(context));
        }
        JcfServiceManager.getInstance().getChatService().onAnimatedEmoticonSent();
        TelemetryReporter.sendEventWithValue("send_animated_emoticon", "emoji_name", emoticon.getText(parent.getContext()));
    }

    @Override
    public void onPanelClick(AdapterView<?> parent, View view, int position, long id) {

        // 17 is the delete cell of the 18-cell panel grid. Other positions past the page's
        // emoticons return null from the adapter and are ignored.
        if (position == 17) {
            deleteSelection();
        } else {
            if (parent.getItemAtPosition(position) != null) {
                AccessibilitySpanUtils.insertEmoticon(context, (Emoticon) parent.getItemAtPosition(position), editText);
            }
        }
    }

    @Override
    public boolean onPanelLongClick(AdapterView<?> parent, View view, int position, long id) {

        if (position == 17) {
            int selectionStart = editText.getSelectionStart();
            // Deletes emoticons one by one backwards from the caret, stopping at the first
            // position with no emoticon before it or at the start of the text. Returning true
            // consumes the long press only for the delete cell.
            while(AccessibilitySpanUtils.hasEmoticonBefore(context, editText.getEditableText(), selectionStart) &&
                    selectionStart > 0) {
                deleteSelection();
                selectionStart = editText.getSelectionStart();
            }
            return true;
        } else {
            return false;
        }
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
        if(service != null) {
            service.removeFromParent();
        }
    }

    public boolean isShowing() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    public void setListener(EmoticonSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Maps the dot's index within the current group to a global page position. positionOf
        // falls back to the group's first page when the index is out of range.
        final int offset = (Integer) v.getTag();
        final int firstPagePos = pagerAdapter.getPositionOf(pagerAdapter.getCurrentPage(), offset);
        viewPager.setCurrentItem(firstPagePos);
    }

    public void show() {
        if(rootView == null) {
            initPager();
        }
        rootView.setVisibility(View.VISIBLE);
        // The overlay is bound only while the first tab is selected, and on every show that meets
        // this, not just the first.
        if(tabSync != null && tabSync.getSelectedPosition() == 0) {
            bindService();
        }
    }
}
