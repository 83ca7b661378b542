/*
 * Declares no fields or methods; its type is its only content.
 */
package com.dalsaria.melt.events;

public class MessageFeedDidLoadFailureEvent {}
