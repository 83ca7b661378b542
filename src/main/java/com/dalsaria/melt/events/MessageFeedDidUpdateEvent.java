package com.dalsaria.melt.events;

/**
 * Handles message feed update events.
 */
public class MessageFeedDidUpdateEvent {}
