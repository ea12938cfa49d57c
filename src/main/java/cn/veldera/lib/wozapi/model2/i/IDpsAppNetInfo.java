package cn.veldera.lib.wozapi.model2.i;

/**
 * What the vendor server answers to the licence check: the app's id and alias, a startup video and
 * whether an external renderer draws the mirror.
 */
public interface IDpsAppNetInfo {
    long getId();

    String getAlias();

    String getVideoUrl();

    boolean getisExtenRender();
}
