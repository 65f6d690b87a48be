package mobi.calrono.app.systemapps.messaging;

import mobi.calrono.app.helpers.ApiConfig;

/**
 * Endpoints of the messaging service: URL sends messages, inboxEndpoint lists the conversations,
 * conversationEndpoint gives one conversation's messages and uploadEndpoint takes a drawing's file.
 */
public class MessagingConstants {
    public static final String URL = ApiConfig.BASE_URL + "messages/send/";
    public static final String inboxEndpoint = ApiConfig.BASE_URL + "messages/inbox/";
    public static final String conversationEndpoint = ApiConfig.BASE_URL + "messages/conversation/";
    public static final String uploadEndpoint = ApiConfig.BASE_URL + "messages/upload/";
}
