// Stand-in for the IJC type that a service hands to UIBackgroundRunnerRW to lock; nothing calls its members.
package com.im.df.api.capabilities;

public final class Lockable {
}
