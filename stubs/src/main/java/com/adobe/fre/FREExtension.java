// Stand-in for the Adobe AIR runtime's Java API (no registry serves it), shaped as AIR documents it.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
