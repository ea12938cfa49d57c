/*
 * Declares the SDK's entry calls: useDRender returns the player itself so calls can be chained,
 * and StartService takes a StartUpCfg and reports its result as an Observable, as GetScreenCode
 * does for the code.
 */
package cn.veldera.lib.IDps;

import cn.veldera.lib.player.core.StartUpCfg;
import cn.veldera.player.iDps.IMirrorDataListener;

import io.reactivex.Observable;

/**
 * The SDK's facade as its callers see it through MYOUPlayer.of().
 */
public interface IDpsPlayer {

    IDpsPlayer useDRender();

    Observable<Boolean> StartService(StartUpCfg cfg);

    String getMediaRenderName();

    String GetQrUrl();

    Observable<String> GetScreenCode();

    String GetPresentationUrl();

    boolean IsStartUp();

    void Close();

    void setMirrorDataListener(IMirrorDataListener listener);

    void setMusicBackground(int mb_resid);

    void setRenderPlayerStop(int clientFd);
}
