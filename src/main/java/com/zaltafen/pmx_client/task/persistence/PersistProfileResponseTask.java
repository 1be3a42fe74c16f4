/*
 * Parses the profile response and stores it in two ways. First it writes categories, subscription
 * types, special interests, external links and then the profile itself to the database. Next it
 * copies the profile's links into the ApiUrls kept in preferences and hands them to
 * ServerUrlHolder. Each step catches and logs its own failure, so one missing link or failed table
 * does not stop the steps after it.
 */
package com.zaltafen.pmx_client.task.persistence;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.callables.persistence.PersistCategoriesCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistExternalLinksCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSpecialInterestsCallable;
import com.zaltafen.pmx_client.callables.persistence.PersistSubscriptionTypesCallable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.json.LinkNotInJsonException;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.task.BaseTask;
import com.zaltafen.pmx_client.utils.GsonHelper;
import com.zaltafen.pmx_client.utils.PreferencesHelper;
import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.server.communication.exceptions.ApiNotInitializedException;
import com.zaltafen.server.communication.tools.ApiUrls;

import java.io.Reader;
import java.util.List;

public class PersistProfileResponseTask extends BasePersistJsonResponseTask<Profile> {

    public PersistProfileResponseTask(BaseTask.TaskListener<Profile> listener) {
        super(listener);
    }

    @Override
    protected Profile parseJson(Reader responseReader) throws Exception {
        return GsonHelper.parseProfileFromReader(responseReader);
    }

    @Override
    protected void persistJson(Profile profile) {
        // Links are stored even when persisting the profile fails, because tryPersistProfile
        // catches every exception.
        tryPersistProfile(profile);
        storeLinksInPreferences(profile);
    }

    private void tryPersistProfile(Profile profile) {
        try {
            persistProfile(profile);
        } catch (Exception e) {
            logException(":: tryPersistProfile ::", e);
        }
    }

    private void persistProfile(Profile profile) throws Exception {
        // Child data is written before the profile row; every child step catches its own errors,
        // so only createOrUpdateProfile can reach tryPersistProfile's handler.
        tryPersistCategories(profile);
        tryPersistSubscriptionTypes(profile);
        tryPersistSpecialInterests(profile);
        tryPersistExternalLinks(profile);
        DatabaseHelper.createOrUpdateProfile(profile);
    }

    private void tryPersistCategories(Profile profile){
        List<Category> categories = profile.getCategoriesFromJson();
        tryPersistCategories(categories);
        // The two built-in categories are written even if persisting the JSON categories failed.
        createAndPersistCategoryAll(profile);
        createAndPersistCategoryFiltered();
    }

    private void tryPersistCategories(List<Category> categories) {
        try {
            new PersistCategoriesCallable(categories).call();
        } catch (Exception e) {
            logException(":: tryPersistCategories ::", e);
        }
    }

    /**
     * Create "All" category. Special category - not from json!
     * @param profile Profile object
     */
    private void createAndPersistCategoryAll(Profile profile) {
        Category categoryAll = new Category(Category.CATEGORY_ID_ALL);
        categoryAll.mName = PMXApplication.getInstance().getString(R.string.button_text_all_categories);
        // Integer.MIN_VALUE is the lowest possible int, so this weight compares below any weight a
        // JSON category can have.
        categoryAll.mWeight = Integer.MIN_VALUE;
        // Gets "" when the profile has no covers link.
        categoryAll.mCoversUrl = getCoversUrl(profile);

        DatabaseHelper.createOrUpdateCategory(categoryAll);
    }

    private void createAndPersistCategoryFiltered() {
        Category categoryFiltered = new Category(Category.CATEGORY_ID_FILTERED);
        // Has no name or covers URL; its covers are supplied by the filtered-search path in
        // PersistCoversResponseTask.
        categoryFiltered.mWeight = Integer.MIN_VALUE;

        DatabaseHelper.createOrUpdateCategory(categoryFiltered);
    }

    private String getCoversUrl(Profile profile) {
        String coversUrl = "";
        try {
            coversUrl = profile.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: getCoversUrl ::", e);
        }
        return coversUrl;
    }

    private void tryPersistSubscriptionTypes(Profile profile) {
        try {
            new PersistSubscriptionTypesCallable(profile.getSubscriptionTypesFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistSubscriptionTypes :: " + e.getMessage());
        }
    }

    private void tryPersistSpecialInterests(Profile profile) {
        try {
            new PersistSpecialInterestsCallable(profile.getSpecialInterestsFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistSpecialInterests :: " + e.getMessage());
        }
    }

    private void tryPersistExternalLinks(Profile profile) {
        try {
            new PersistExternalLinksCallable(profile.getExternalLinksFromJson()).call();
        } catch (Exception e) {
            logException(":: tryPersistExternalLinks :: " + e.getMessage());
        }
    }
    
    private void storeLinksInPreferences(Profile profile) {
        // Starts from the URLs already stored, so a link missing from this profile keeps its
        // previous value instead of being erased.
        ApiUrls apiUrls = PreferencesHelper.getApiUrls();
        setProfileUrls(profile, apiUrls);
        // Preferences are saved before ServerUrlHolder is updated, so the URLs persist even if
        // ServerUrlHolder throws ApiNotInitializedException.
        setSharedPreferences(profile, apiUrls);
        setApiUrls(apiUrls);
    }

    private void setProfileUrls(Profile profile, ApiUrls apiUrls) {
        trySetProfileIconUrl(profile, apiUrls);
        trySetVouchersUrl(profile, apiUrls);
        trySetGCMRegisterIdUrl(profile, apiUrls);
        trySetSearchUrl(profile, apiUrls);
        trySetPromotionUrl(profile, apiUrls);
        trySetCoversUrl(profile, apiUrls);
    }

    private void trySetProfileIconUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mProfileIconUrl = profile.getIconUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetProfileIconUrl :: " + e.getMessage());
        }
    }

    private void trySetVouchersUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mVouchersUrl = profile.getVouchersUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetVouchersUrl :: " + e.getMessage());
        }
    }

    private void trySetGCMRegisterIdUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mGCMRegisterIdUrl = profile.getGCMRegisterIdUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetGCMRegisterIdUrl :: " + e.getMessage());
        }
    }

    private void trySetSearchUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mSearchUrl = profile.getSearchUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetSearchUrl :: " + e.getMessage());
        }
    }

    private void trySetPromotionUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mPromotionUrl = profile.getPromotionUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetPromotionUrl :: " + e.getMessage());
        }
    }
    
    private void trySetCoversUrl(Profile profile, ApiUrls apiUrls) {
        try {
            apiUrls.mCoversUrl = profile.getCoversUrl();
        } catch (LinkNotInJsonException e) {
            logException(":: trySetPromotionUrl :: " + e.getMessage());
        }
    }

    private void setSharedPreferences(Profile profile, ApiUrls apiUrls) {
        // Writes the merged ApiUrls back together with the profile's CDN, search, subscription and
        // widget settings.
        PreferencesHelper.setApiUrls(apiUrls);
        PreferencesHelper.setCdnUrl(profile.mCdnUrl);
        PreferencesHelper.setOnlineSearchEnabled(profile.mIsOnlineSearchEnabled);
        PreferencesHelper.setUseCategorizedSubscriptions(profile.mUseCategorizedSubscriptions);
        PreferencesHelper.setWidgetIconShowMode(profile.mWidgetIconShowMode);
    }

    private void setApiUrls(ApiUrls apiUrls) {
        try {
            ServerUrlHolder.setApiUrls(apiUrls);
        } catch (ApiNotInitializedException e) {
            logException(e.getMessage());
        }
    }
}
