package com.renvanex.datafun.protocol.base;

/**
 * Marks a record CollectDatabase stores and RequestFactory packs for the collect server.
 */
public interface DataPackable {
}
