package android.support.v4.app;

/**
 * The support library's {@link FragmentStatePagerAdapter}, under the name its users know.
 *
 */
public abstract class AmateurFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public AmateurFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }//constructor()

}//class AmateurFragmentStatePagerAdapter
