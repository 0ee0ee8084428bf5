// Stand-in for the AT Internet (Piano) Android tracker SDK, which is not served here: only the
// members echo calls, written from those calls.
package com.atinternet.tracker;

import java.util.LinkedHashMap;

/**
 * A page view: p is chapter1::chapter2::chapter3::name, s2 the level 2 site, xto the campaign
 * and each custom variable x&lt;index&gt; (or f&lt;index&gt;).
 */
public class Screen {

    private final Tracker tracker;
    private final String name;
    private final String[] chapters = new String[3];
    private final LinkedHashMap<String, String> customVars = new LinkedHashMap<>();
    private int level2 = -1;
    private String campaign;

    Screen(Tracker tracker, String name) {
        this.tracker = tracker;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLevel2(int level2) {
        this.level2 = level2;
    }

    public void setChapter1(String chapter) {
        chapters[0] = chapter;
    }

    public void setChapter2(String chapter) {
        chapters[1] = chapter;
    }

    public void setChapter3(String chapter) {
        chapters[2] = chapter;
    }

    public void Campaign(String campaign) {
        this.campaign = campaign;
    }

    public CustomVars CustomVars() {
        return new CustomVars();
    }

    public class CustomVars {
        public void add(int index, String value, CustomVar.CustomVarType type) {
            customVars.put(type.prefix + index, value);
        }
    }

    public void sendView() {
        StringBuilder page = new StringBuilder();
        for (String chapter : chapters) {
            if (chapter != null && !chapter.isEmpty()) {
                page.append(chapter).append("::");
            }
        }
        page.append(name);

        LinkedHashMap<String, String> hit = new LinkedHashMap<>();
        if (level2 >= 0) {
            hit.put("s2", String.valueOf(level2));
        }
        hit.put("p", page.toString());
        if (campaign != null) {
            hit.put("xto", campaign);
        }
        hit.putAll(customVars);
        tracker.screenSent(page.toString(), level2);
        tracker.send(hit);
    }
}
