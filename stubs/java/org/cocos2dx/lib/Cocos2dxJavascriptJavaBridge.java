// Stand-in for the Cocos2d-x engine's Cocos2dxJavascriptJavaBridge: there is no script engine
// here, so each script is printed and kept for tests to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    /** Every script evaluated, in order. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static void evalString(String script) {
        System.out.println("evalString: " + script);
        scripts.add(script);
    }
}
