package cordova.plugins.ads;

/**
 * Only one ad plugin of the app may initialize its SDK: the first name that asks wins and is kept.
 */
class MultiPluginCoordinator {
    private static String sCurrentStartedPluginName = null;

    /**
     * @return true for the first name and every later call with that same name, false for any other
     */
    static synchronized boolean trySetCurrentStartedPluginName(String pluginName) {
        if (sCurrentStartedPluginName == null) {
            sCurrentStartedPluginName = pluginName;
        }
        return sCurrentStartedPluginName.equals(pluginName);
    }
}
