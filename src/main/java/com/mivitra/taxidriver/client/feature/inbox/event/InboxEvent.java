package com.mivitra.taxidriver.client.feature.inbox.event;

/**
 * Posted on the bus whenever the stored unread-inbox count changes, so the drawer badge is redrawn.
 */
public class InboxEvent {
}
