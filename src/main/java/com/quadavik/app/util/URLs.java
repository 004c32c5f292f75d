/*
 * Builds the address strings for the app's server calls, as static methods with no instance state.
 * Each endpoint method appends a fixed path or query to one of three bases: getAPIUrl (host plus
 * /api/), getAPIUrlAjax (host plus /ajax.ashx) or getUrl (host plus /). All three bases and the
 * socket address come from getHost. getHost reads a system property on every call, so a change to
 * it shows up in every URL built afterwards and needs no restart of this class.
 */
package com.quadavik.app.util;

public class URLs {

	/**
	 * Results built on getAPIUrl start with the host followed by /api/, and the fixed path is
	 * appended as written.
	 */
	public static String getAPIUrl_Login() {
		return getAPIUrl() + "/login/";
	}
	
	public static String getAPIURL_SetGoogleCloudMessagingID() {
		return getAPIUrl() + "/registration/SetGoogleCloudMessagingID/";
	}

	public static String getAPIURL_SetFCMMessagingID() {
		return getAPIUrl() + "/registration/SetFCMID/";
	}

	/**
	 * Built on getUrl, so these paths sit directly under the host root rather than under /api/ or
	 * the ajax handler.
	 */
	public static String getAPIURL_Signup() {
		return getUrl() + "/registration/Signup/";
	}

	public static String getAPIURL_Terms() {
		return getUrl() + "/terms/";
	}

    public static String getAPIURL_Privacy() {
        return getUrl() + "/privacy/";
    }


	public static String getAPIURL_ForgotPassword() {
		return getUrl() + "/forgotPassword/";
	}

	public static String getAPIUrl_SignupWithProvider() {
		return getUrl() + "/registration/oAuth/";
	}
	
	public static String getAPIUrl_ResetPassword() {
		return getUrl() + "/user/resetPassword/";		
	}

	public static String getAPIUrl_UserSearch() {
		return getAPIUrlAjax() + "?modul=user&action=search";
	}

	public static String getAPIUrl_UserCansendMessage() {
		return getAPIUrlAjax() + "?modul=user&action=cansendmessage";
	}

	public static String getAPIUrl_UserMatch() {
		return getAPIUrlAjax() + "?modul=user&action=match";
	}

	public static String getAPIUrl_UserMatches() {
		return getAPIUrlAjax() + "?modul=user&action=matches";
	}

	public static String getAPIUrl_UserLikes() {
		return getAPIUrlAjax() + "?modul=user&action=liked&reverse=true";
	}

	public static String getAPIUrl_LocationCity() {
		return getAPIUrlAjax() + "?modul=location&action=get";
	}

	public static String getAPIUrl_UserResendEMail() {
		return getAPIUrlAjax() + "?modul=registration&action=resendemail";
	}

	public static String getAPIUrl_ViewAll() {
		return getAPIUrl() + "notifications/viewall/";
	}

	public static String getAPIUrl_ViewType() {
		return getAPIUrl() + "notifications/view/";
	}

	public static String getAPIUrl_UserVisitors() {
		return getAPIUrlAjax() + "?modul=user&action=visitors";
	}

	public static String getAPIUrl_UserProfile() {
		return getAPIUrlAjax() + "?modul=user&action=getprofile";
	}

	public static String getAPIUrl_Interests() {
		return getAPIUrlAjax() + "?modul=user&action=interests";
	}

	public static String getAPIUrl_SaveInterests() {
		return getAPIUrlAjax() + "?modul=user&action=save_interests";
	}

	public static String getAPIUrl_SaveProfileDetails() {
		return getAPIUrlAjax() + "?modul=user&action=save_details";
	}

	public static String getAPIUrl_SaveFullname() {
		return getAPIUrlAjax() + "?modul=user&action=save_fullname";
	}

	public static String getAPIUrl_SaveGender() {
		return getAPIUrlAjax() + "?modul=user&action=save_gender";
	}

	public static String getAPIUrl_SaveBirthday() {
		return getAPIUrlAjax() + "?modul=user&action=save_birthday";
	}

	public static String getAPIUrl_SaveLocation() {
		return getAPIUrlAjax() + "?modul=user&action=save_location";
	}

	public static String getAPIUrl_FinishRegistration() {
		return getAPIUrlAjax() + "?modul=user&action=finish_registration";
	}

	public static String getAPIUrl_SaveAboutMe() {
		return getAPIUrlAjax() + "?modul=user&action=save_aboutme";
	}

	public static String getAPIUrl_SaveUserSearch() {
		return getAPIUrlAjax() + "?modul=user&action=save_usersearch";
	}

	public static String getAPIUrl_SaveGettingsStarted() {
		return getAPIUrlAjax() + "?modul=user&action=save_gettingStarted";
	}

	public static String getAPIUrl_UserRemoveProfilePicture() {
		return getAPIUrlAjax() + "?modul=user&action=removeprofilepicture";
	}

	public static String getAPIUrl_UserBlock() {
		return getAPIUrlAjax() + "?modul=user&action=block";
	}

	public static String getAPIUrl_UserBlockUser() {
		return getAPIUrlAjax() + "?modul=user&action=blockuser";
	}

	public static String getAPIUrl_UserReport() {
		return getAPIUrlAjax() + "?modul=user&action=report";
	}

	public static String getAPIUrl_UserLanguages() {
		return getAPIUrlAjax() + "?modul=user&action=languages";
	}

	public static String getAPIUrl_UserSaveLanguages() {
		return getAPIUrlAjax() + "?modul=user&action=savelanguages";
	}

	public static String getAPIUrl_CreditsBuy() {
		return getAPIUrlAjax() + "?modul=credits&action=buy";
	}

	public static String getAPIUrl_AddSubscription() {
		return getAPIUrlAjax() + "?modul=shop&action=addSubscription";
	}

	public static String getAPIUrl_RemoveSubscription() {
		return getAPIUrlAjax() + "?modul=shop&action=removeSubscription";
	}

	public static String getAPIUrl_CreditsShare() {
		return getAPIUrlAjax() + "?modul=user&action=share";
	}

	public static String getAPIUrl_Messages() {
		return getAPIUrlAjax() + "?modul=messages&action=inbox";
	}

	public static String getAPIUrl_MessagesAccept() {
		// The "?1=1" gives the result a query part already, so callers can append parameters with
		// "&" in the same way as for the ajax endpoints.
		return getAPIUrl() + "/messages/accept/?1=1";
	}

	public static String getAPIUrl_MessagesGetConversationID() {
		return getAPIUrl() + "/messages/getConversationI/?1=1";
	}

	public static String getAPIUrl_Message() {
		// The query fixes device, avatar type and bbcode for the conversation; the caller only
		// adds the conversation's own parameters.
		return getAPIUrlAjax() + "?modul=messages&action=getConversation&device=mobile&avatarType=2&bbcode=false";
	}

	public static String getAPIUrl_SaveMessage() {
		return getAPIUrlAjax() + "?modul=messages&action=save";
	}

	public static String getAPIUrl_GetCountOfUnreadedMessages() {
		return getAPIUrlAjax() + "?modul=messages&action=getCountOfUnreadedMessages";
	}

	public static String getAPIUrl_GetConversationIDMessages() {
		return getAPIUrlAjax() + "?modul=messages&action=getConversationID";
	}

	public static String getAPIUrl_Like() {
		// Like and dislike share the same fixed parameters and differ only in action. Their query
		// follows "/ajax.ashx/" rather than "/ajax.ashx".
		return getAPIUrlAjax() + "/?modul=ilike&action=like&likeModul=user&rowType=0&fullResponse=false&ajax=true";
	}

	public static String getAPIUrl_ProfileViews() {
		return getAPIUrlAjax() + "?modul=profileViews&action=set";
	}

	public static String getAPIUrl_CreditsSet() {
		return getAPIUrlAjax() + "?modul=credits&action=set";
	}

	public static String getAPIUrl_ProfilePicture() {
		return getAPIUrl() + "/user/profilePicture/?1=1";
	}

	public static String getAPIUrl_CountOfNews() {
		return getAPIUrlAjax() + "?modul=user&action=news";
	}

	public static String getAPIUrl_ChangePassword() {
		return getAPIUrl() + "/user/changepassword/";
	}

	public static String getAPIUrl_DeleteAccount() {
		return getAPIUrl() + "/user/deleteaccount/";
	}

	public static String getAPIUrl_Redeem() {
		return getAPIUrl() + "/redeem/activate/";
	}

	public static String getStepUrl() {
		return getAPIUrl() + "/registration/step/";
	}

	public static String getReferrerUrl() {
		return getAPIUrlAjax() + "?modul=registration&action=referrer";
	}

	public static String getAPIUrl_Dislike() {
		return getAPIUrlAjax() + "/?modul=ilike&action=dislike&likeModul=user&rowType=0&fullResponse=false&ajax=true";
	}

	/**
	 * The server every base below and the updates socket are built from. The system property
	 * app.server replaces it, e.g. http://127.0.0.1:8080.
	 */
	public static String getHost() {
		// Nothing is cached, so every URL method calls this again and sees the property's current
		// value.
		return System.getProperty("app.server", "https://www.app-service.example");
	}

	/**
	 * The updates socket lives on the service host beside the app-service host, over ws or wss.
	 */
	public static String getSocketUrl() {
		return getHost().replaceFirst("^http", "ws").replace("app-service.", "service.") + "/updates";
	}

	public static String getAPIUrl() {
		// The trailing slash matters: endpoints such as notifications/viewall/ rely on it to
		// separate their path from /api.
		return getHost() + "/api/";
	}

	public static String getAPIUrlAjax() {
		// No trailing slash or "?" here, so each caller supplies its own query, starting with "?"
		// or "/?".
		return getHost() + "/ajax.ashx";

	}

	public static String getUrl() {
		// The base for the signup, terms, privacy, forgot-password, oAuth and reset-password
		// addresses.
		return getHost() + "/";
	}

}
