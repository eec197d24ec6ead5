/*
 * A collapsible home-screen section with a header (name, description, expand arrow, two action
 * buttons) above content that holds a RecyclerView. A header click hides or shows the content and
 * starts a rotation animation on the arrow. The stored status changes only when that animation
 * ends, and the change is then reported through statusChanged to an optional SectionCollapse
 * listener. Subclasses bind ASSET data into the list and wire the action buttons.
 */
package com.qualera.tully.redesign.ui.view.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.qualera.tully.R;
import com.qualera.tully.redesign.common.ViewExtKt;
import com.qualera.tully.redesign.enums.Section;
import com.qualera.tully.redesign.listeners.SimpleAnimationListener;

import java.util.List;

/**
 * View for displaying section information
 *
 * @param <ASSET> - asset class
 */
public abstract class HomeSectionView<ASSET> extends LinearLayout implements StatusChanged {

    /**
     * Status values; only these two are ever assigned to currentStatus.
     */
    protected static final int STATUS_COLLAPSED = 1;
    protected static final int STATUS_EXPANDED = 0;

    protected ImageView ivFirstActionBtn;
    protected ImageView ivSecondActionBtn;
    protected RecyclerView listSectionsRecycler;

    private View vExpandLayout;
    private ImageView ivExpandBtn;
    private TextView tvDesc;
    private View vSectionContent;

    /**
     * Starts expanded and is changed only in the animation-end callbacks. During an animation it
     * still holds the old status.
     */
    private int currentStatus = STATUS_EXPANDED;
    private SectionCollapse collapseListener;

    public HomeSectionView(Context context) {
        super(context);
        initView(null);
    }

    public HomeSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public HomeSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    /**
     * Turns the status into a boolean for the listener: STATUS_COLLAPSED gives true and
     * STATUS_EXPANDED gives false. Nothing happens without a listener.
     */
    @Override
    public void statusChanged(int currentStatus) {
        if (collapseListener != null) {
            collapseListener.sectionCollapsed(currentStatus == STATUS_COLLAPSED);
        }
    }

    public void setCollapseListener(SectionCollapse collapseListener) {
        this.collapseListener = collapseListener;
    }

    /**
     * Method to update view content when view was collapsed or not
     *
     * @param btnView - button
     */
    public void updateSectionContent(ImageView btnView) {
        // Works like toggleSection, but animates the given button instead of the header arrow.
        // That button also gets the arrow image swapped when the animation ends. For example, when
        // expanded, the content goes GONE and the top animation runs; at its end the status
        // becomes STATUS_COLLAPSED.
        vSectionContent.setVisibility(currentStatus == STATUS_EXPANDED
                ? GONE
                : VISIBLE);
        startAnimation(btnView);
    }

    /**
     * Hide section header
     */
    public final void hideHeader() {
        ViewExtKt.hide(vExpandLayout);
    }

    /**
     * Method to update section layout with current data
     *
     * @param listData   - list of data
     * @param needHide - hide the section when there is no data
     */
    public abstract void updateDataBySearch(final List<ASSET> listData, final boolean needHide);

    /**
     * Method to handle click for action buttons in section header
     */
    public abstract void organizeActionButtons();

    /**
     * Method to activate audio icons
     *
     * @param isPlaying
     */
    public abstract void updatePlayedIcons(final boolean isPlaying);

    /**
     * Method to show section expanded
     */
    public final void showSectionExpanded() {
        // Toggles only when collapsed. The content shows at once, but the status becomes
        // STATUS_EXPANDED only after the arrow animation finishes.
        if (currentStatus == STATUS_COLLAPSED) {
            toggleSection();
        }
        // Makes the whole section visible as well, not only its content.
        setVisibility(VISIBLE);
    }

    /**
     * Method to toggle section expanded status of this view
     */
    private void toggleSection() {
        // The status read here is still the old one, so expanded gives GONE and collapsed gives
        // VISIBLE.
        vSectionContent.setVisibility(currentStatus == STATUS_EXPANDED
                ? GONE
                : VISIBLE);
        startAnimation(ivExpandBtn);
    }

    /**
     * Initialize view
     *
     * @param attrs - attrs from xml
     */
    private void initView(AttributeSet attrs) {
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's children are added directly under this vertical
        // LinearLayout before the findViewById calls below.
        LayoutInflater.from(getContext()).inflate(R.layout.view_home_section, this, true);

        vExpandLayout = findViewById(R.id.vhs_expand);
        ivExpandBtn = findViewById(R.id.vhs_expand_btn);
        listSectionsRecycler = findViewById(R.id.vhs_list_sections);
        vSectionContent = findViewById(R.id.vhs_section_content);
        ivFirstActionBtn = findViewById(R.id.vhs_action_btn_first);
        ivSecondActionBtn = findViewById(R.id.vhs_action_btn_second);

        // Turns off nested scrolling so the list does not handle scrolling on its own inside a
        // scrolling parent.
        ViewCompat.setNestedScrollingEnabled(listSectionsRecycler, false);

        // Attributes are read before the listener and decoration are set up; without a section
        // attribute the layout's name and description stay.
        initFromAttrs(attrs);
        addListenerToExpandBtn();

        final DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // Uses a custom drawable for the vertical dividers between list rows.
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycler_item_decoration));

        listSectionsRecycler.addItemDecoration(itemDecoration);

        // This abstract call runs during construction, before subclass field initializers have
        // run. It can rely only on the views found above.
        organizeActionButtons();
    }

    private void initFromAttrs(AttributeSet attrs) {
        // Reads from the HomeSectionView styleable with no default style attribute or resource. A
        // null attrs yields defaults, so no section.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HomeSectionView, 0, 0);

        final Section section;
        try {
            // The attribute value is used as an index into Section.values(), so the XML enum order
            // must match the Section declaration order. A missing attribute gives -1, no section.
            final int index = a.getInt(0, -1);
            section = index >= 0 ? Section.values()[index] : null;
        } finally {
            // Recycled in finally, so the TypedArray is released even if the index lookup throws.
            a.recycle();
        }

        final TextView nameTv = findViewById(R.id.vhs_name);
        // Kept as a field, unlike the name view, which is only used here.
        tvDesc = findViewById(R.id.vhs_desc);
        if (section != null) {
            nameTv.setText(section.getName());
            tvDesc.setText(section.getDesc());
        }
    }

    private void addListenerToExpandBtn() {
        // The whole header area toggles the section, not just the arrow.
        vExpandLayout.setOnClickListener(view -> toggleSection());
    }

    private void startAnimation(ImageView btnView) {
        // When expanded, it runs the rotate-to-top animation, which ends in STATUS_COLLAPSED.
        // Otherwise it runs the rotate-to-bottom animation, which ends in STATUS_EXPANDED.
        btnView.startAnimation(
                (currentStatus == STATUS_EXPANDED)
                        ? createTopAnimation(btnView)
                        : createBottomAnimation(btnView)
        );
    }

    private Animation createTopAnimation(final ImageView imageView) {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.section_ic_rotate_top_anim);

        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                // The status is updated before the notification, so listeners see the new state.
                currentStatus = STATUS_COLLAPSED;
                statusChanged(currentStatus);
                imageView.setImageResource(R.drawable.ic_section_arrow_top);
            }
        });

        return anim;
    }

    private Animation createBottomAnimation(final ImageView imageView) {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.section_ic_rotate_bottom_anim);

        anim.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                currentStatus = STATUS_EXPANDED;
                statusChanged(currentStatus);
                imageView.setImageResource(R.drawable.ic_section_arrow_bottom);
            }
        });

        return anim;
    }

    /**
     * Receives true once a section has finished collapsing and false once it has finished
     * expanding.
     */
    public interface SectionCollapse {
        void sectionCollapsed(final boolean isCollapsed);
    }
}
