/*
 * Converts between JSON and the app's model objects with Gson. It reads server responses from a
 * Reader or a String and writes models and request bodies back out as JSON. Each method builds its
 * own Gson with default settings, so no state is shared between calls. Two paths do more than a
 * plain conversion: parsed users get their subscription links initialised before they are
 * returned, and filtered search phrases have placeholder category ids stripped from the output.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.inappbilling.sms.SMSPurchaseResponse;
import com.zaltafen.pmx_client.models.profile.Category;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.promotion.PromotionsContainer;
import com.zaltafen.pmx_client.models.search.FilteredSearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.Reader;
import java.util.ArrayList;

public class GsonHelper {

    private static final String LOG_TAG = GsonHelper.class.getSimpleName();

    public static final String USER = "user";

    /*Profile parsen*/
    public static Profile parseProfileFromReader(Reader in) throws Exception{
        return new Gson().fromJson(in, Profile.class);
    }

    /*User parsen*/
    public static User parseUserFromReader(Reader in) throws Exception {
        // Malformed JSON makes Gson throw JsonSyntaxException. An empty body makes it return null,
        // so the init call below then throws NullPointerException.
        User user = new Gson().fromJson(in, User.class);
        // Derives the subscription URLs from the parsed HAL links. Both user parsers run this step
        // before returning, so callers receive users with these URLs set.
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    /**
     * Same steps as the Reader overload, for a response already held as a String.
     */
    public static User parseUserFromReader(String jsonResponse) throws Exception {
        User user = new Gson().fromJson(jsonResponse, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    /*Edition parsen*/
    public static Edition parseEditionFromReader(Reader in) throws Exception{
        return new Gson().fromJson(in, Edition.class);
    }

    public static Edition parseEditionFromReader(String jsonResponse) throws Exception{
        return new Gson().fromJson(jsonResponse, Edition.class);
    }

    /*JSON aus COVER erstellen oder JSON Daten in COVER parsen*/
    public static String parseCoverToJson(Cover cover) {
        return new Gson().toJson(cover);
    }

    public static Cover parseCoverFromJson(String json) throws Exception{
        return new Gson().fromJson(json, Cover.class);
    }

    public static Cover parseCoverFromReader(Reader in) throws Exception {
        return new Gson().fromJson(in, Cover.class);
    }

    /*JSON aus SearchResult erstellen oder JSON Daten in SearchResult parsen*/
    public static String parseSearchResultToJson(SearchResult searchResult) {
        return new Gson().toJson(searchResult);
    }

    public static SearchResult parseSearchResultFromJson(String json) {
        return new Gson().fromJson(json, SearchResult.class);
    }

    /*Covers parsen*/
    public static CoversContainer parseCoversContainerFromReader(Reader input) throws Exception {
        return new Gson().fromJson(input, CoversContainer.class);
    }

    /*download Info parsen*/
    public static EditionDownloadResponse parseEditionDownloadResponseFromReader(Reader in) throws Exception {
        return new Gson().fromJson(in, EditionDownloadResponse.class);
    }

    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse purchaseResponse){
        return new Gson().toJson(purchaseResponse);
    }

    /**
     * Serializes a RestoreReceipt built from the list rather than the bare list, so the JSON takes
     * the wrapper's shape.
     */
    public static String parsePurchaseReceiptsToJson(ArrayList<GoogleReceipt> receipts) {
        RestoreReceipt restore = new RestoreReceipt(receipts);
        return new Gson().toJson(restore);
    }

    public static GoogleReceipt parseGoogleReceiptFromJson(String json) throws Exception {
        return new Gson().fromJson(json, GoogleReceipt.class);
    }

    public static ServerError parseServerErrorFromJson(String json) throws Exception {
        return new Gson().fromJson(json, ServerError.class);
    }


    /**
     * parse from string a search phrase object and return the json stringified object
     *
     * @param searchPhrase
     * @return searchPhrase is json stringified String
     */
    public static String parseSearchPhraseToJson(String searchPhrase){
        // Wraps the raw text in a SearchPhrase, so the output is a JSON object and not a bare JSON
        // string.
        SearchPhrase phrase = new SearchPhrase(searchPhrase);
        return new Gson().toJson(phrase);
    }

    public static String parseAmazonPurchaseUpdatesResponseToJson(PurchaseUpdatesResponse purchaseUpdatesResponse){
        return new Gson().toJson(purchaseUpdatesResponse);
    }
    public static PromotionsContainer parsePromotionsContainerFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, PromotionsContainer.class);
    }

    /**
     * Declares no checked exception, but Gson's parse errors are unchecked and still propagate.
     */
    public static SMSPurchaseResponse parseSMSPurchaseResponseFromReader(Reader reader) {
        return new Gson().fromJson(reader, SMSPurchaseResponse.class);
    }

    public static String parseFilteredSearchPhraseToJson(FilteredSearchPhrase phrase) {
        // The removals rely on Gson's compact output, in which category_id must follow another
        // field because the pattern includes the leading comma and no spaces. For example,
        // {"q":"a","category_id":0} becomes {"q":"a"}. The replaced text hardcodes 0 and -1, so it
        // matches only while the two constants keep those values; any other id stays in the JSON.
        String phraseString = new Gson().toJson(phrase);
        // category ids 0 and -1 are left out of the request
        if (phrase.mCategoryId == Category.CATEGORY_ID_ALL)
            phraseString = phraseString.replace(",\"category_id\":0", "");
        else if (phrase.mCategoryId == Category.CATEGORY_ID_FILTERED)
            phraseString = phraseString.replace(",\"category_id\":-1", "");
        return phraseString;
    }
}
