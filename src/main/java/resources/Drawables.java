/*
 * Collects the drawable ids of the photo editor's text design art as static constants, grouped by
 * design: particle holders, three particle series, equal-width pieces, celebrate art, a banderole,
 * a black background, and start and end icons. Each field reads one generated resource id, so the
 * values are lookups only; nothing here orders or indexes them.
 */
package resources;

import com.ethiotelecom.androidsync.R;

/**
 * Drawable ids of the photo editor's text design art and the transform tool's slider ends (placeholder art).
 */
public final class Drawables {
    /**
     * Only static ids live here, so the private constructor blocks instances.
     */
    private Drawables() {}

    /**
     * The six holders are numbered with two digits, 01 to 06, unlike the particle series below,
     * which use plain numbers 1 to 10.
     */
    public static final int PARTICLE_HOLDER_01 = R.drawable.imgly_td_particle_holder_01;
    public static final int PARTICLE_HOLDER_02 = R.drawable.imgly_td_particle_holder_02;
    public static final int PARTICLE_HOLDER_03 = R.drawable.imgly_td_particle_holder_03;
    public static final int PARTICLE_HOLDER_04 = R.drawable.imgly_td_particle_holder_04;
    public static final int PARTICLE_HOLDER_05 = R.drawable.imgly_td_particle_holder_05;
    public static final int PARTICLE_HOLDER_06 = R.drawable.imgly_td_particle_holder_06;
    public static final int banderole = R.drawable.imgly_td_banderole;
    public static final int blackBackground = R.drawable.imgly_td_black_background;
    public static final int celebrate01 = R.drawable.imgly_td_celebrate01;
    public static final int celebrate02 = R.drawable.imgly_td_celebrate02;
    public static final int endIcon = R.drawable.imgly_td_end_icon;
    /**
     * Four and One have Bottom, Side and Top pieces, but Three lacks Side and Two lacks Top among
     * these fields. A lookup built from width and side names therefore finds no
     * equalWidthThreeSide or equalWidthTwoTop.
     */
    public static final int equalWidthFourBottom = R.drawable.imgly_td_equal_width_four_bottom;
    public static final int equalWidthFourSide = R.drawable.imgly_td_equal_width_four_side;
    public static final int equalWidthFourTop = R.drawable.imgly_td_equal_width_four_top;
    public static final int equalWidthOneBottom = R.drawable.imgly_td_equal_width_one_bottom;
    public static final int equalWidthOneSide = R.drawable.imgly_td_equal_width_one_side;
    public static final int equalWidthOneTop = R.drawable.imgly_td_equal_width_one_top;
    public static final int equalWidthThreeBottom = R.drawable.imgly_td_equal_width_three_bottom;
    public static final int equalWidthThreeTop = R.drawable.imgly_td_equal_width_three_top;
    public static final int equalWidthTwoBottom = R.drawable.imgly_td_equal_width_two_bottom;
    public static final int equalWidthTwoSide = R.drawable.imgly_td_equal_width_two_side;
    /**
     * Each particle series holds ten images, declared in text order (1, 10, 2 … 9) rather than
     * numeric order. Declaration order has no effect on the ids, so code choosing image N must go
     * by the field name, not by position in this list.
     */
    public static final int particlesOneImage1 = R.drawable.imgly_td_particles_one_image1;
    public static final int particlesOneImage10 = R.drawable.imgly_td_particles_one_image10;
    public static final int particlesOneImage2 = R.drawable.imgly_td_particles_one_image2;
    public static final int particlesOneImage3 = R.drawable.imgly_td_particles_one_image3;
    public static final int particlesOneImage4 = R.drawable.imgly_td_particles_one_image4;
    public static final int particlesOneImage5 = R.drawable.imgly_td_particles_one_image5;
    public static final int particlesOneImage6 = R.drawable.imgly_td_particles_one_image6;
    public static final int particlesOneImage7 = R.drawable.imgly_td_particles_one_image7;
    public static final int particlesOneImage8 = R.drawable.imgly_td_particles_one_image8;
    public static final int particlesOneImage9 = R.drawable.imgly_td_particles_one_image9;
    public static final int particlesThreeImage1 = R.drawable.imgly_td_particles_three_image1;
    public static final int particlesThreeImage10 = R.drawable.imgly_td_particles_three_image10;
    public static final int particlesThreeImage2 = R.drawable.imgly_td_particles_three_image2;
    public static final int particlesThreeImage3 = R.drawable.imgly_td_particles_three_image3;
    public static final int particlesThreeImage4 = R.drawable.imgly_td_particles_three_image4;
    public static final int particlesThreeImage5 = R.drawable.imgly_td_particles_three_image5;
    public static final int particlesThreeImage6 = R.drawable.imgly_td_particles_three_image6;
    public static final int particlesThreeImage7 = R.drawable.imgly_td_particles_three_image7;
    public static final int particlesThreeImage8 = R.drawable.imgly_td_particles_three_image8;
    public static final int particlesThreeImage9 = R.drawable.imgly_td_particles_three_image9;
    /**
     * The Two series has the same ten numbered images as One and Three, each under its own
     * resource.
     */
    public static final int particlesTwoImage1 = R.drawable.imgly_td_particles_two_image1;
    public static final int particlesTwoImage10 = R.drawable.imgly_td_particles_two_image10;
    public static final int particlesTwoImage2 = R.drawable.imgly_td_particles_two_image2;
    public static final int particlesTwoImage3 = R.drawable.imgly_td_particles_two_image3;
    public static final int particlesTwoImage4 = R.drawable.imgly_td_particles_two_image4;
    public static final int particlesTwoImage5 = R.drawable.imgly_td_particles_two_image5;
    public static final int particlesTwoImage6 = R.drawable.imgly_td_particles_two_image6;
    public static final int particlesTwoImage7 = R.drawable.imgly_td_particles_two_image7;
    public static final int particlesTwoImage8 = R.drawable.imgly_td_particles_two_image8;
    public static final int particlesTwoImage9 = R.drawable.imgly_td_particles_two_image9;
    /**
     * startIcon and endIcon are two separate resources that close the list as a pair.
     */
    public static final int startIcon = R.drawable.imgly_td_start_icon;
}
