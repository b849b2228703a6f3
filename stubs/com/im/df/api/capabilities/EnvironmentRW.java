// Stand-in for the IJC environment that UIBackgroundRunnerRW hands to a service's writing calls;
// nothing calls its members.
package com.im.df.api.capabilities;

public final class EnvironmentRW {
}
