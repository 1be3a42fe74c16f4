/*
 * Builds the left filter menu from its layout plus one IconButton per stored category, and tracks
 * which button carries the checkmark. Category buttons are tagged with their category id as a
 * string, and the all-editions button is found by TAG_ALL_BUTTON. Clicking a category posts a
 * CategoryClickEvent on the Otto bus. Callers then move the checkmark through
 * handleClickOnIconButton or the setXxxSelected methods. In onCreateView the category buttons are
 * built before the selection is restored, because restoring looks buttons up by tag. The fragment
 * listens on the bus only between onResume and onPause, and onPause also saves the selected tag to
 * InstanceStateHelper.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.EventBusProvider;
import com.zaltafen.pmx_client.utils.InstanceStateHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.CategoryClickEvent;
import com.zaltafen.pmx_client.utils.ottoevents.DisableDeleteModeEvent;
import com.zaltafen.pmx_client.views.IconButton;
import com.squareup.otto.Subscribe;

import java.util.List;

public class LeftMenuFragment extends BaseFragment {
    /**
     * The selected tag is saved to InstanceStateHelper under this key in onPause and read back in
     * onCreateView.
     */
    private static final String BUNDLE_KEY_SELECTED_BUTTON_TAG = "selected_left_menu_button_tag";
    /**
     * This tag is also the fallback whenever no button matches a stored tag.
     */
    private static final String TAG_ALL_BUTTON = "tag_all";

    private LayoutInflater mInflater;
    /**
     * Holds the checkmarked button. It stays null until onCreateView runs, and several public
     * methods dereference it without a check.
     */
    private IconButton mSelectedButton;
    private View mLayout;
    private IconButton mDeleteButton;

    /**
     * Only the icon is cleared, and mSelectedButton keeps pointing at the same button. This throws
     * if called before onCreateView.
     */
    public void removeCheckMark() {
        mSelectedButton.setRightIcon("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mLayout = inflater.inflate(R.layout.left_menu_fragment, container, false);

        LinearLayout categoryButtonsContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);

        // Order matters: the category buttons must exist before initButtonSelection looks them up
        // by tag, and mDeleteButton must be assigned before applyBrandingSettings sets its
        // visibility.
        initCategoryButtons(categoryButtonsContainer);
        initButtonSelection();
        initEditButton();
        applyBrandingSettings();

        return mLayout;
    }

    private void initCategoryButtons(LinearLayout buttonsContainer) {
        // Clearing first keeps a rebuild from handleInitCategoryButtons from appending duplicate
        // buttons.
        buttonsContainer.removeAllViews();

        List<Category> categories = DatabaseHelper.getCategoriesWithoutCategoryFiltered();

        // When Utils.isVirtualCategoriesOnly reports true, the container is left empty.
        if (!Utils.isVirtualCategoriesOnly(categories)) {

            // handleFirstCategoryButton calls getString, which needs the fragment to be attached
            // to its activity.
            if (isAdded()) {
                addCategoryButtonsToContainer(buttonsContainer, categories);
            }
        }
    }

    private void addCategoryButtonsToContainer(LinearLayout buttonsContainer, List<Category> categories) {

        for (int i = 0; i < categories.size(); i++) {
            addCategoryButtonToContainer(categories.get(i), buttonsContainer, i);
        }
    }

    private void addCategoryButtonToContainer(final Category category, LinearLayout buttonsContainer, int position) {
        View categoryButtonView = mInflater.inflate(R.layout.category_button, null);
        final IconButton categoryButton = (IconButton) categoryButtonView.findViewById(R.id.left_menu_subcategory_button);
        categoryButton.setText(category.mName);
        // The tag is the id as a string, so a category with id 42 is found later by
        // getButtonByTag("42").
        categoryButton.setTag(String.valueOf(category.getId()));

        setCategoryButtonListener(category, categoryButton);

        handleFirstCategoryButton(categoryButton, position);
        buttonsContainer.addView(categoryButton);
    }

    private void setCategoryButtonListener(final Category category, final IconButton categoryButton) {
        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                invokeOnCategoryClick(category, categoryButton);
            }
        });
    }

    /**
     * Every button receives the category icon text, but only the button at position 0 shows it.
     */
    private void handleFirstCategoryButton(IconButton categoryButton, int position) {
        categoryButton.setLeftIcon(getString(R.string.icon_category));
        if (position == 0) {
            categoryButton.showLeftIcon();
        } else {
            categoryButton.hideLeftIcon();
        }
    }

    private void invokeOnCategoryClick(Category category, View categoryButton) {
        EventBusProvider.getInstance().post(new CategoryClickEvent(category, (IconButton) categoryButton));
    }

    private void initButtonSelection() {
        mSelectedButton = getLastSelectedIconButton();

        // Passing mSelectedButton itself makes setCheckMark clear and redraw the same button,
        // which simply draws the checkmark on it.
        setCheckMark(mSelectedButton);
    }

    private IconButton getLastSelectedIconButton() {
        String tag = getLastSelectedButtonTag();

        return getButtonByTag(tag);
    }

    /**
     * The saved tag wins unless it is empty or the all-editions tag. In that case the category id
     * from preferences is used instead, for example id 7 becomes "7". If no button has that tag,
     * getButtonByTag falls back to the all-editions button.
     */
    private String getLastSelectedButtonTag() {
        String selectedButtonTag = InstanceStateHelper.getInstance().getString(BUNDLE_KEY_SELECTED_BUTTON_TAG);

        if (shouldGetTagFromPreferences(selectedButtonTag)) {
            selectedButtonTag = getSelectedButtonTagFromPreferences();
        }

        return selectedButtonTag;
    }

    private boolean shouldGetTagFromPreferences(String selectedButtonTag) {
        return TextUtils.isEmpty(selectedButtonTag) || TextUtils.equals(selectedButtonTag, TAG_ALL_BUTTON);
    }

    private String getSelectedButtonTagFromPreferences() {
        long selectedCategoryId = PreferencesHelper.getSelectedCategoryId();

        return String.valueOf(selectedCategoryId);
    }

    /**
     * The result can still be null if the layout has no view tagged TAG_ALL_BUTTON.
     */
    private IconButton getButtonByTag(String tag) {
        IconButton selectedButton = (IconButton) mLayout.findViewWithTag(tag);

        return selectedButton == null ? (IconButton) mLayout.findViewWithTag(TAG_ALL_BUTTON) : selectedButton;
    }

    /**
     * Nothing changes unless both buttons are non-null and the fragment is attached. The old
     * checkmark is cleared before the new one is drawn, so at most one button shows it.
     */
    private void setCheckMark(IconButton iconButton) {
        if ((mSelectedButton != null) && (iconButton != null)) {

            if (isAdded()) {
                mSelectedButton.setRightIcon("");

                mSelectedButton = iconButton;
                mSelectedButton.setRightIcon(getString(R.string.icon_checkmark));
            }
        }
    }

    private void initEditButton() {
        mDeleteButton = (IconButton) mLayout.findViewById(R.id.left_menu_delete_button);
    }

    private void applyBrandingSettings() {
        setVisibility(mDeleteButton, Branding.getVisibilityForBoolean("deletion_mode_enabled"));
        setVisibility(mLayout.findViewById(R.id.left_menu_bookmarks_button), Branding.getVisibilityForBoolean("bookmarks_enabled"));
    }

    private void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    /**
     * Otto delivers this event only while the fragment is registered, which is between onResume
     * and onPause.
     */
    @Subscribe
    public void onDisableDeleteMode(DisableDeleteModeEvent event) {
        setDeleteButtonText();
    }

    private void setDeleteButtonText() {
        // The delete label depends on whether the bookmarks button is the current selection.
        if (mSelectedButton.getId() == R.id.left_menu_bookmarks_button) {
            mDeleteButton.setText(getString(R.string.button_text_delete_bookmarks));
        } else {
            mDeleteButton.setText(getString(R.string.button_text_delete_editions));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        tryRegisterEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The selection is saved here rather than in onSaveInstanceState, which leaves the Bundle
        // unused.
        tryUnregisterEventBus();
        saveInstanceState();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing to do here at the moment
    }

    private void saveInstanceState() {
        if (mSelectedButton != null) {
            // Category buttons carry String tags, which is what this cast relies on.
            InstanceStateHelper.getInstance().putString(BUNDLE_KEY_SELECTED_BUTTON_TAG, (String) mSelectedButton.getTag());
        }
    }

    public void handleClickOnIconButton(IconButton iconButton) {
        // When the filter menu is disabled in Branding, both the checkmark and the delete label
        // stay unchanged.
        if (Branding.getBoolean("filter_menu_enabled")) {
            handleSetCheckMark(iconButton);
            setDeleteButtonText();
        }
    }

    private void handleSetCheckMark(IconButton iconButton) {
        // The delete button is a menu button but never takes the checkmark.
        if (iconButton.getId() != R.id.left_menu_delete_button) {
            setCheckMark(iconButton);
        }
    }

    public void handleInitCategoryButtons() {
        LinearLayout buttonContainer = (LinearLayout) mLayout.findViewById(R.id.left_menu_category_buttons_container);

        int buttonsCount = buttonContainer.getChildCount();
        // A rebuild happens only when the counts differ, for example 3 buttons against 4
        // categories. The same number of categories with different contents keeps the old buttons.
        if (buttonsCount != DatabaseHelper.getCategoriesCount()) {
            initCategoryButtons(buttonContainer);
            // The rebuild discards the old buttons, so the checkmark is reapplied by the category
            // id saved in preferences.
            setButtonSelectedByCategoryId(PreferencesHelper.getSelectedCategoryId());
        }
    }

    public void setButtonSelectedByCategoryId(long categoryId) {
        IconButton iconButton = getButtonByTag(String.valueOf(categoryId));
        setCheckMark(iconButton);
    }

    public void setAllEditionsButtonSelected() {
        IconButton iconButton = getButtonByTag(TAG_ALL_BUTTON);
        setCheckMark(iconButton);
    }

    public void showDeleteButton() {
        // Branding decides the visibility, so "show" can still leave the button hidden when
        // deletion mode is disabled.
        mDeleteButton.setVisibility(Branding.getVisibilityForBoolean("deletion_mode_enabled"));
    }

    public void hideDeleteButton() {
        mDeleteButton.setVisibility(View.GONE);
    }
}
