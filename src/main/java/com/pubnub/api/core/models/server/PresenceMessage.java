package com.pubnub.api.core.models.server;

/**
 * Internal PubNub representation for a presence event
 */
public class PresenceMessage {
}
