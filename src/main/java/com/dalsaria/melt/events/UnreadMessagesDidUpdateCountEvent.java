/*
 * An empty class with no fields or methods, usable only as a type.
 */
package com.dalsaria.melt.events;

public class UnreadMessagesDidUpdateCountEvent {}
