/*
 * Points the library base class's getKamiListClass hook at this package's KamiList activity.
 */
package tw.alrodor.koji.kakimemo;

public class KakiMemo extends tw.alrodor.koji.kakimemo.library.KakiMemo {

    @Override
    public Class<?> getKamiListClass() {
        return KamiList.class;
    }

}
