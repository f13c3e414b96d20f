/*
 * Holds the constants for talking to the library server: two base addresses, the Android client
 * id, endpoint paths grouped by subject and, in RESPONSE, the reply's JSON keys and status codes.
 * A request URL is a base followed by a path and a query string, as ReviewFragment builds it: base
 * + BOOKS_REVIEWS_GET + "?access_token=…&page=…".
 */
package mam.reader.ilibrary.API;

/**
 * Server addresses. The paths are relative: they are appended to the base url, which ends in "/".
 */
public class API {

    /**
     * Both bases end in "/", which is why the paths below have no leading slash; base plus path
     * has exactly one slash between them.
     */
    public static final String DOMAIN_ONLINE = "http://api.library.example:8080/";
    public static final String DOMAIN_OFFLINE = "http://offline.library.example:8080/";

    public static final String ANDROID_CLIENT_ID = "ilibrary-android";

    public static final String VERIFICATION_PASS_CODE = "resend-verification";
    /**
     * Defined as ANDROID_CLIENT_ID, so the two values always match.
     */
    public static final String VERIFICATION_CLIENT_ID = ANDROID_CLIENT_ID;
    public static final int VERIFICATION_CONFIRM = 1;
    public static final String VERIFICATION_EMAIL_POST = "verification/email";

    public static final String BOOKS_ALL = "books/all";
    public static final String BOOKS_FEATURED_GET = "books/featured";
    public static final String BOOKS_POPULAR_GET = "books/popular";
    public static final String BOOKS_NEWEST_GET = "books/newest";
    public static final String BOOKS_RECOMMENDED = "books/recommended";
    public static final String BOOKS_FREE_GET = "books/free";
    public static final String BOOKS_CATEGORY_GET = "books/category";
    public static final String BOOK_SEARCH_GET = "books/search";
    public static final String BOOKS_DETAIL_GET = "books/detail";
    public static final String BOOKS_HAS_BOOK_GET = "books/has_book";
    public static final String BOOKS_RECOMMENDED_SIMILAR = "books/similar";
    public static final String BOOK_BORROW_BOOK_POST = "books/borrow";
    public static final String BOOK_BUY_POST = "books/buy";
    public static final String BOOK_RENT_POST = "books/rent";
    public static final String BOOK_DOWNLOAD_FREE_POST = "books/download_free";
    public static final String ITEM_UPDATE_READING_PERCENT = "items/reading_percentage";
    public static final String QUEUE_ADD = "queues/add";
    public static final String RATE_ADD_POST = "rates/add";
    public static final String RATE_GET_GET = "rates/get";
    public static final String REASON = "reasons";

    public static final String CATEGORIES = "categories";
    public static final String LIBRARIES_INDEX = "libraries";
    /**
     * Unlike the other paths it ends in "/", so whatever follows it is appended as a further path
     * segment.
     */
    public static final String LIBRARIES_SORT = "libraries/sort/";

    public static final String STUDENT_IS_MEMBER_GET = "students/is_member";
    public static final String STUDENT_IS_EXPIRED_GET = "students/is_expired";
    public static final String STUDENT_SIGN_UP_POST = "students/sign_up";
    public static final String STUDENT_EXTEND_MEMBERSHIP_POST = "students/extend_membership";

    public static final String USER_LOGIN = "user/login";
    public static final String USER_PROFILE_GET = "users/profile";
    public static final String USER_EDIT_PROFILE_POST = "users/edit_profile";
    public static final String USER_EDIT_AVATAR = "users/edit_avatar";
    public static final String USER_EDIT_PASSWORD_POST = "users/edit_password";
    public static final String USER_REPORT = "users/report";
    public static final String USER_FOLLOWING_FOLLOW_POST = "users/follow";
    public static final String USER_FOLLOWING_UNFOLLOW_POST = "users/unfollow";

    /**
     * Paths with a query: callers append "?" and their parameters to base + path.
     */
    public static final String BOOKS_REVIEWS_GET = "books/reviews";
    public static final String BOOKS_USERS_GET = "books/users";
    public static final String BOOKS_RECOMMEND_POST = "books/recommend";
    public static final String AUTHORS_DETAIL_GET = "authors/detail";
    public static final String USERS_DETAIL_GET = "users/detail";
    public static final String USER_FOLLOWING_GET = "users/following";
    public static final String DONATION_BANK_ACCOUNTS_GET = "donations/bank_accounts";

    public static final String MESSAGE_CONVERSATION_GET = "messages/conversation";
    public static final String MESSAGE_SEND_POST = "messages/send";
    public static final String MESSAGE_HAS_REPORT = "messages/has_report";
    public static final String MESSAGE_HAS_BLOCK = "messages/has_block";
    public static final String MESSAGE_REPORT_POST = "messages/report";
    public static final String MESSAGE_BLOCK_POST = "messages/block";
    public static final String MESSAGE_UNBLOCK_USER_POST = "messages/unblock";

    /**
     * Every reply is {"meta":{"code":..., "error_message":..., "confirm":...}, "data":...}.
     */
    public static class RESPONSE {
        /**
         * META names the envelope object, and CODE, ERROR_MESSAGE and CONFIRM name fields inside
         * it; DATA is a sibling of META.
         */
        public static final String META = "meta";
        public static final String CODE = "code";
        public static final String DATA = "data";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String CONFIRM = "confirm";

        /**
         * These codes are compared with the meta code. ReviewFragment, for example, treats only
         * SUCCESS as success and shows the error message for anything else.
         */
        public static final int SUCCESS = 200;
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        /**
         * The numbers match the HTTP statuses with the same meaning.
         */
        public static final int DATA_NOT_FOUND = 404;
    }
}
