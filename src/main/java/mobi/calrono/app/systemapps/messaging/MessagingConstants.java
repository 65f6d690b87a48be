package mobi.calrono.app.systemapps.messaging;

import mobi.calrono.app.helpers.ApiConfig;

/**
 * Endpoints of the messaging service: URL sends messages, inboxEndpoint lists the conversations.
 */
public class MessagingConstants {
    public static final String URL = ApiConfig.BASE_URL + "messages/send/";
    public static final String inboxEndpoint = ApiConfig.BASE_URL + "messages/inbox/";
}
