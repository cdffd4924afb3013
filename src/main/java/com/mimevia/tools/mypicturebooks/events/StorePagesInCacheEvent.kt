/*
 * Carries no fields, so posting an instance is the whole message.
 */
package com.mimevia.tools.mypicturebooks.events

class StorePagesInCacheEvent
