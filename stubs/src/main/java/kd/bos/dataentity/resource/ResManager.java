// Stand-in for the form platform's resource manager: returns the given text with its arguments filled in.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    /**
     * The key and project arguments are ignored in this stub, which returns the given text with no
     * lookup by key, unlike the platform, which looks the text up by key and project.
     */
    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        String result = text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        if (result.contains("%")) {
            result = String.format(result, args);
        }
        return result;
    }

    public static String loadResFormat(String text, String key, String project, Object... args) {
        return loadKDString(text, key, project, args);
    }
}
