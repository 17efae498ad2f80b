/*
 * Defines a fixed catalogue of collage templates, one static method per template, each appending a
 * single finished PhotoCollageLayout2 to the caller's list. Every method follows the same steps.
 * It constructs the layout with a name string, a count and 1.0f, then calls setSlot once for each
 * index from 0 to count minus one, then calls countOrientations, and finally adds the layout to
 * the list. The four numbers after each slot index fit the reading left, top, right and bottom
 * inset, as fractions of the canvas. A slot therefore spans from left to 1 minus right across and
 * from top to 1 minus bottom down. The methods share no state, so the caller alone chooses which
 * templates exist and their order in the list.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import java.util.List;

// Builds the predefined collage layouts and appends each one to the given list.
final class LayoutTemplates
{
   /**
    * A two-by-two grid of equal quarters in row order. Slot 0 has insets 0, 0, 0.5, 0.5, so it
    * runs across from 0 to 1 - 0.5 = 0.5 and down from 0 to 0.5, the top-left quarter. Slot 3 has
    * insets 0.5, 0.5, 0, 0 and takes the bottom-right quarter.
    */
   static void addFourUpH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      // The count of 4 equals the number of setSlot calls that follow, indices 0 to 3; the same
      // match holds in every builder here.
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-h", 4, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.5 );
      layout.setSlot( 2, 0.0, 0.5, 0.5, 0.0 );
      layout.setSlot( 3, 0.5, 0.5, 0.0, 0.0 );
      // Every builder calls countOrientations only after its last setSlot and before adding the
      // layout, so the layout is complete when it is counted and when it reaches the list.
      layout.countOrientations();
      // The list is only appended to, with nothing checked first, so calling a builder twice adds
      // two separate layouts with the same name.
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is a full-width band over the top two thirds, because its bottom inset is 1/3. Slots 1
    * to 3 split the remaining bottom third into equal cells from left to right. For slot 1, a
    * right inset of 2/3 gives a width of 1 - 0 - 2/3 = 1/3.
    */
   static void addFourUpLT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-l-t", 4, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.3333333333333333 );
      layout.setSlot( 1, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 2, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 3, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The previous layout turned upside down. Slot 0 takes the lower two thirds through its top
    * inset of 1/3, and slots 1 to 3 share the top strip, each with a bottom inset of 2/3.
    */
   static void addFourUpLTM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-l-t-m", 4, 1.0f );
      layout.setSlot( 0, 0.0, 0.3333333333333333, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 2, 0.3333333333333333, 0.0, 0.3333333333333333, 0.6666666666666666 );
      layout.setSlot( 3, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Two half-width columns whose row breaks sit at different heights. On the left, slot 2 is the
    * top third above slot 0, which runs from y 1/3 to 1. On the right, slot 1 runs from y 0 to
    * 2/3, above slot 3 in the last third.
    */
   static void addFourUpPHPh( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-p-h-ph", 4, 1.0f );
      layout.setSlot( 0, 0.0, 0.3333333333333333, 0.5, 0.0 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.3333333333333333 );
      layout.setSlot( 2, 0.0, 0.0, 0.5, 0.6666666666666666 );
      layout.setSlot( 3, 0.5, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the left two-thirds column at full height, from its right inset of 1/3. Slots 1 to
    * 3 stack top to bottom in the right third, each a third high. Slot 2, for example, runs from y
    * 1/3 to 1 - 1/3 = 2/3.
    */
   static void addFourUpPT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-p-t", 4, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.0 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 2, 0.6666666666666666, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 3, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The mirror of the previous layout. Slot 0 fills the right two thirds through its left inset
    * of 1/3, and slots 1 to 3 stack in the left third.
    */
   static void addFourUpPTM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "4-up-p-t-m", 4, 1.0f );
      layout.setSlot( 0, 0.3333333333333333, 0.0, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 2, 0.0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333 );
      layout.setSlot( 3, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The left half holds two cells, slot 0 on top and slot 1 below. The right half is cut into
    * thirds, slots 2, 3 and 4 from top to bottom.
    */
   static void addFiveUpLHT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-l-h-t", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.5, 0.0 );
      layout.setSlot( 2, 0.5, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 3, 0.5, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 4, 0.5, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 covers the top three quarters at full width. Slots 1 to 4 split the bottom quarter
    * into equal cells from left to right. Slot 2, with left 0.25 and right 0.5, spans x from 0.25
    * to 0.5.
    */
   static void addFiveUpLQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-l-q", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.25 );
      layout.setSlot( 1, 0.0, 0.75, 0.75, 0.0 );
      layout.setSlot( 2, 0.25, 0.75, 0.5, 0.0 );
      layout.setSlot( 3, 0.5, 0.75, 0.25, 0.0 );
      layout.setSlot( 4, 0.75, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The previous layout turned upside down. Slot 0 fills the lower three quarters, and slots 1 to
    * 4 share the top quarter strip.
    */
   static void addFiveUpLQM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-l-q-m", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.25, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.75, 0.75 );
      layout.setSlot( 2, 0.25, 0.0, 0.5, 0.75 );
      layout.setSlot( 3, 0.5, 0.0, 0.25, 0.75 );
      layout.setSlot( 4, 0.75, 0.0, 0.0, 0.75 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the left two thirds at full height. Slots 1 to 4 divide the right third into
    * quarter-height cells. Slot 3, with top 0.5 and bottom 0.25, covers y from 0.5 to 0.75.
    */
   static void addFiveUpPH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-p-h", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.0 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.75 );
      layout.setSlot( 2, 0.6666666666666666, 0.25, 0.0, 0.5 );
      layout.setSlot( 3, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 4, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The top half splits into two halves, slots 0 and 1. The bottom half splits into thirds, slots
    * 2, 3 and 4 from left to right.
    */
   static void addFiveUpPHT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-p-h-t", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.5 );
      layout.setSlot( 2, 0.0, 0.5, 0.6666666666666666, 0.0 );
      layout.setSlot( 3, 0.3333333333333333, 0.5, 0.3333333333333333, 0.0 );
      layout.setSlot( 4, 0.6666666666666666, 0.5, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 spans the left three quarters at full height. Slots 1 to 4 stack in the right quarter
    * column, each a quarter high.
    */
   static void addFiveUpPQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-p-q", 5, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.25, 0.0 );
      layout.setSlot( 1, 0.75, 0.0, 0.0, 0.75 );
      layout.setSlot( 2, 0.75, 0.25, 0.0, 0.5 );
      layout.setSlot( 3, 0.75, 0.5, 0.0, 0.25 );
      layout.setSlot( 4, 0.75, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The mirror of the previous layout. Slot 0 spans the right three quarters, and slots 1 to 4
    * fill the left quarter column from top to bottom.
    */
   static void addFiveUpPQM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "5-up-p-q-m", 5, 1.0f );
      layout.setSlot( 0, 0.25, 0.0, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.75, 0.75 );
      layout.setSlot( 2, 0.0, 0.25, 0.75, 0.5 );
      layout.setSlot( 3, 0.0, 0.5, 0.75, 0.25 );
      layout.setSlot( 4, 0.0, 0.75, 0.75, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The left two-thirds column holds two cells, slot 0 on top and slot 1 below. The right third
    * holds four quarter-height cells, slots 2 to 5.
    */
   static void addSixUpLQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-l-q", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.3333333333333333, 0.0 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.75 );
      layout.setSlot( 3, 0.6666666666666666, 0.25, 0.0, 0.5 );
      layout.setSlot( 4, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slots 0 and 1 are opposite quadrants, top-right and bottom-left. The top-left quadrant splits
    * into two quarter-height bands, slots 2 and 3; slot 3 covers y from 0.25 to 0.5. The
    * bottom-right quadrant splits the same way into slots 4 and 5.
    */
   static void addSixUpLQS( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-l-q-s", 6, 1.0f );
      layout.setSlot( 0, 0.5, 0.0, 0.0, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.5, 0.0 );
      layout.setSlot( 2, 0.0, 0.0, 0.5, 0.75 );
      layout.setSlot( 3, 0.0, 0.25, 0.5, 0.5 );
      layout.setSlot( 4, 0.5, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.5, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Two columns and three rows, filled in row order. Odd indices take the right column, and each
    * row is a third high.
    */
   static void addSixUpLH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-l-h", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.6666666666666666 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 2, 0.0, 0.3333333333333333, 0.5, 0.3333333333333333 );
      layout.setSlot( 3, 0.5, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 4, 0.0, 0.6666666666666666, 0.5, 0.0 );
      layout.setSlot( 5, 0.5, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 takes the top-left quadrant and slot 1 the bottom-right. The top-right quadrant holds
    * two quarter-wide columns, slots 2 and 3. The bottom-left quadrant holds slots 4 and 5; slot 4
    * covers x from 0 to 1 - 0.75 = 0.25.
    */
   static void addSixUpPQS( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-p-q-s", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 1, 0.5, 0.5, 0.0, 0.0 );
      layout.setSlot( 2, 0.5, 0.0, 0.25, 0.5 );
      layout.setSlot( 3, 0.75, 0.0, 0.0, 0.5 );
      layout.setSlot( 4, 0.0, 0.5, 0.75, 0.0 );
      layout.setSlot( 5, 0.25, 0.5, 0.5, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Three columns and two rows. The top row holds slots 0 to 2 and the bottom row slots 3 to 5,
    * and each cell is a third wide and half high.
    */
   static void addSixUpPT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-p-t", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.5 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.3333333333333333, 0.5 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.5 );
      layout.setSlot( 3, 0.0, 0.5, 0.6666666666666666, 0.0 );
      layout.setSlot( 4, 0.3333333333333333, 0.5, 0.3333333333333333, 0.0 );
      layout.setSlot( 5, 0.6666666666666666, 0.5, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The top row has three third-width cells, slots 0 to 2. Below them, slot 3 is a tall left cell
    * from y 1/3 to 1. The right two thirds below the top row are split into two bands, slot 4 in
    * the middle and slot 5 at the bottom.
    */
   static void addSixUpST( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-s-t", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.3333333333333333, 0.6666666666666666 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 3, 0.0, 0.3333333333333333, 0.6666666666666666, 0.0 );
      layout.setSlot( 4, 0.3333333333333333, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 5, 0.3333333333333333, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is a large square covering the top-left two thirds in both directions. The right third
    * beside it holds slots 1 and 2. The bottom row is split into thirds, slots 3 to 5.
    */
   static void addSixUpSTAlt( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "6-up-s-t", 6, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.3333333333333333 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 2, 0.6666666666666666, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 3, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 4, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 5, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 covers the top half at full width. Two rows of three third-width cells sit under it,
    * each a quarter high: slots 1 to 3 span y from 0.5 to 0.75, and slots 4 to 6 span y from 0.75
    * to 1.
    */
   static void addSevenUpLQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "7-up-l-q", 7, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.6666666666666666, 0.25 );
      layout.setSlot( 2, 0.3333333333333333, 0.5, 0.3333333333333333, 0.25 );
      layout.setSlot( 3, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 4, 0.0, 0.75, 0.6666666666666666, 0.0 );
      layout.setSlot( 5, 0.3333333333333333, 0.75, 0.3333333333333333, 0.0 );
      layout.setSlot( 6, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Three rows, each a third high, with shifting splits. The top row has slot 0 in the left third
    * and slot 1 in the right two thirds. The middle row has equal thirds, slots 2 to 4. The bottom
    * row has slot 5 over the left two thirds and slot 6 in the right third.
    */
   static void addSevenUpLT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "7-up-l-t", 7, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 2, 0.0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333 );
      layout.setSlot( 3, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333 );
      layout.setSlot( 4, 0.6666666666666666, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 5, 0.0, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 6, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The top row holds three thirds, slots 0 to 2. Slot 3 is a full-width middle band, since both
    * its left and right insets are 0. The bottom row holds three thirds, slots 4 to 6.
    */
   static void addSevenUpLT2( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "7-up-l-t-2", 7, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.3333333333333333, 0.6666666666666666 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 3, 0.0, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 4, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 5, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 6, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The left column holds three thirds, slots 2, 3 and 4. The centre and right columns each hold
    * a cell covering the top two thirds, slot 0 and slot 1, set by a bottom inset of 1/3. Under
    * those sit slots 5 and 6 in the bottom third.
    */
   static void addSevenUpPTS( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "7-up-p-t-s", 7, 1.0f );
      layout.setSlot( 0, 0.3333333333333333, 0.0, 0.3333333333333333, 0.3333333333333333 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.3333333333333333 );
      layout.setSlot( 2, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 3, 0.0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333 );
      layout.setSlot( 4, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 5, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 6, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 1 is the full-height right column, with only its left inset nonzero. The left column
    * holds thirds, slots 2, 3 and 4. The centre column holds slots 0, 5 and 6 from top to bottom.
    */
   static void addSevenUpPTS2( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "7-up-p-t-s-2", 7, 1.0f );
      layout.setSlot( 0, 0.3333333333333333, 0.0, 0.3333333333333333, 0.6666666666666666 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.0 );
      layout.setSlot( 2, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 3, 0.0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333 );
      layout.setSlot( 4, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 5, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333 );
      layout.setSlot( 6, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The top half splits into two halves, slots 0 and 1. Below are two rows of three third-width
    * cells, each a quarter high: slots 2 to 4, then slots 5 to 7.
    */
   static void addEightUpLQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "8-up-l-q", 8, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.5 );
      layout.setSlot( 2, 0.0, 0.5, 0.6666666666666666, 0.25 );
      layout.setSlot( 3, 0.3333333333333333, 0.5, 0.3333333333333333, 0.25 );
      layout.setSlot( 4, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.0, 0.75, 0.6666666666666666, 0.0 );
      layout.setSlot( 6, 0.3333333333333333, 0.75, 0.3333333333333333, 0.0 );
      layout.setSlot( 7, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The same lower rows as the previous layout, but the top half splits unevenly. Slot 0 runs
    * across from 0 to 2/3, and slot 1 takes the right third.
    */
   static void addEightUpLT2( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "8-up-l-t-2", 8, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.5 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.5 );
      layout.setSlot( 2, 0.0, 0.5, 0.6666666666666666, 0.25 );
      layout.setSlot( 3, 0.3333333333333333, 0.5, 0.3333333333333333, 0.25 );
      layout.setSlot( 4, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.0, 0.75, 0.6666666666666666, 0.0 );
      layout.setSlot( 6, 0.3333333333333333, 0.75, 0.3333333333333333, 0.0 );
      layout.setSlot( 7, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Four rows, each a quarter high, whose split point alternates like brickwork. Rows one and
    * three split at 2/3: slots 0 and 1, then slots 4 and 5. Rows two and four split at 1/3: slots
    * 2 and 3, then slots 6 and 7.
    */
   static void addEightUpLTB( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "8-up-l-t-b", 8, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.75 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.75 );
      layout.setSlot( 2, 0.0, 0.25, 0.6666666666666666, 0.5 );
      layout.setSlot( 3, 0.3333333333333333, 0.25, 0.0, 0.5 );
      layout.setSlot( 4, 0.0, 0.5, 0.3333333333333333, 0.25 );
      layout.setSlot( 5, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.setSlot( 6, 0.0, 0.75, 0.6666666666666666, 0.0 );
      layout.setSlot( 7, 0.3333333333333333, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The left half holds four quarter-height bands, slots 0, 1, 4 and 5 from top to bottom. The
    * top-right quadrant holds two quarter-wide columns, slots 2 and 3. The bottom-right quadrant
    * holds two quarter-high bands, slots 6 and 7.
    */
   static void addEightUpPQL( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "8-up-p-q-l", 8, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.75 );
      layout.setSlot( 1, 0.0, 0.25, 0.5, 0.5 );
      layout.setSlot( 2, 0.5, 0.0, 0.25, 0.5 );
      layout.setSlot( 3, 0.75, 0.0, 0.0, 0.5 );
      layout.setSlot( 4, 0.0, 0.5, 0.5, 0.25 );
      layout.setSlot( 5, 0.0, 0.75, 0.5, 0.0 );
      layout.setSlot( 6, 0.5, 0.5, 0.0, 0.25 );
      layout.setSlot( 7, 0.5, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the full-height centre column. The left third holds quarter-height cells 1, 3, 5
    * and 6 from top to bottom. The right third holds 2, 4, 8 and 7 in screen order, because slot 8
    * spans y from 0.5 to 0.75 and so sits above slot 7.
    */
   static void addNineUpPT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "9-up-p-t", 9, 1.0f );
      layout.setSlot( 0, 0.3333333333333333, 0.0, 0.3333333333333333, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.6666666666666666, 0.75 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.75 );
      layout.setSlot( 3, 0.0, 0.25, 0.6666666666666666, 0.5 );
      layout.setSlot( 4, 0.6666666666666666, 0.25, 0.0, 0.5 );
      layout.setSlot( 5, 0.0, 0.5, 0.6666666666666666, 0.25 );
      layout.setSlot( 6, 0.0, 0.75, 0.6666666666666666, 0.0 );
      layout.setSlot( 7, 0.6666666666666666, 0.75, 0.0, 0.0 );
      layout.setSlot( 8, 0.6666666666666666, 0.5, 0.0, 0.25 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Across the top three quarters of the height, slot 0 spans x from 0 to 0.5 and slot 1 spans x
    * from 0.5 to 0.75. The right quarter column holds slots 2 to 4. The bottom quarter row holds
    * slots 5 to 8 from left to right.
    */
   static void addNineUpPQ( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "9-up-p-q", 9, 1.0f );
      // Disabled straight after construction, before any slot is set. The layout is still filled,
      // counted and appended like the enabled ones.
      layout.setEnabled( false );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.25 );
      layout.setSlot( 1, 0.5, 0.0, 0.25, 0.25 );
      layout.setSlot( 2, 0.75, 0.0, 0.0, 0.75 );
      layout.setSlot( 3, 0.75, 0.25, 0.0, 0.5 );
      layout.setSlot( 4, 0.75, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.0, 0.75, 0.75, 0.0 );
      layout.setSlot( 6, 0.25, 0.75, 0.5, 0.0 );
      layout.setSlot( 7, 0.5, 0.75, 0.25, 0.0 );
      layout.setSlot( 8, 0.75, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is a central cell spanning x from 0.25 to 0.75 over the top three quarters. Beside it,
    * the left quarter column holds slot 1 on the top half and slot 3 on the next quarter. The
    * right column holds slots 2 and 4 in the same positions. The bottom quarter row holds slots 5
    * to 8.
    */
   static void addNineUpPQ2( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "9-up-p-q-2", 9, 1.0f );
      // As in the previous template, this layout is switched off with setEnabled(false) but still
      // goes into the list.
      layout.setEnabled( false );
      layout.setSlot( 0, 0.25, 0.0, 0.25, 0.25 );
      layout.setSlot( 1, 0.0, 0.0, 0.75, 0.5 );
      layout.setSlot( 2, 0.75, 0.0, 0.0, 0.5 );
      layout.setSlot( 3, 0.0, 0.5, 0.75, 0.25 );
      layout.setSlot( 4, 0.75, 0.5, 0.0, 0.25 );
      layout.setSlot( 5, 0.0, 0.75, 0.75, 0.0 );
      layout.setSlot( 6, 0.25, 0.75, 0.5, 0.0 );
      layout.setSlot( 7, 0.5, 0.75, 0.25, 0.0 );
      layout.setSlot( 8, 0.75, 0.75, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * A three-by-three grid in row order. Slot 4 has every inset set to 1/3, which leaves the
    * centre cell from 1/3 to 2/3 on both axes.
    */
   static void addNineUpST( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "9-up-s-t", 9, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.6666666666666666 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.3333333333333333, 0.6666666666666666 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 3, 0.0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333 );
      layout.setSlot( 4, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333 );
      layout.setSlot( 5, 0.6666666666666666, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 6, 0.0, 0.6666666666666666, 0.6666666666666666, 0.0 );
      layout.setSlot( 7, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0.0 );
      layout.setSlot( 8, 0.6666666666666666, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 takes the left two thirds and slot 1 the right third, both at full height.
    */
   static void addTwoUpPT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-p-t", 2, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.3333333333333333, 0.0 );
      layout.setSlot( 1, 0.6666666666666666, 0.0, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * A single slot with all four insets 0, which covers the whole canvas.
    */
   static void addOneUp( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "1-up", 1, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the top half and slot 1 the bottom half, both at full width.
    */
   static void addTwoUpLH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-l-h", 2, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 covers the top two thirds and slot 1 the bottom third, both at full width.
    */
   static void addTwoUpLT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-l-t", 2, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.3333333333333333 );
      layout.setSlot( 1, 0.0, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The previous layout turned upside down. Slot 0 covers y from 1/3 to 1 and slot 1 covers the
    * top third.
    */
   static void addTwoUpLTM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-l-t-m", 2, 1.0f );
      layout.setSlot( 0, 0.0, 0.3333333333333333, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.0, 0.6666666666666666 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the left half and slot 1 the right half, both at full height.
    */
   static void addTwoUpPH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-p-h", 2, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.0 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * The mirror of the two-up layout with a left two-thirds cell. Slot 0 takes the right two
    * thirds through its left inset of 1/3, and slot 1 takes the left third.
    */
   static void addTwoUpPTMirror( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "2-up-p-t-mir", 2, 1.0f );
      layout.setSlot( 0, 0.3333333333333333, 0.0, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.6666666666666666, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the bottom half at full width. Slots 1 and 2 split the top half into left and right
    * quadrants.
    */
   static void addThreeUpLH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-l-h", 3, 1.0f );
      layout.setSlot( 0, 0.0, 0.5, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 2, 0.5, 0.0, 0.0, 0.5 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the top half at full width. Slots 1 and 2 split the bottom half into left and right
    * quadrants.
    */
   static void addThreeUpLHM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-l-h-m", 3, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.5 );
      layout.setSlot( 1, 0.0, 0.5, 0.5, 0.0 );
      layout.setSlot( 2, 0.5, 0.5, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the left half at full height. The right half splits into a top quadrant, slot 1,
    * and a bottom quadrant, slot 2.
    */
   static void addThreeUpPHM( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-p-h-m", 3, 1.0f );
      layout.setSlot( 0, 0.0, 0.0, 0.5, 0.0 );
      layout.setSlot( 1, 0.5, 0.0, 0.0, 0.5 );
      layout.setSlot( 2, 0.5, 0.5, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Three full-width bands, each a third high, from top to bottom. Slot 1 has top and bottom
    * insets of 1/3.
    */
   static void addThreeUpLT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-l-t", 3, 1.0f );
      // Turned off like the nine-up templates, yet still completed and appended to the list.
      layout.setEnabled( false );
      layout.setSlot( 0, 0.0, 0.0, 0.0, 0.6666666666666666 );
      layout.setSlot( 1, 0.0, 0.3333333333333333, 0.0, 0.3333333333333333 );
      layout.setSlot( 2, 0.0, 0.6666666666666666, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Slot 0 is the right half at full height. Slots 1 and 2 are the top and bottom quadrants of
    * the left half.
    */
   static void addThreeUpPH( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-p-h", 3, 1.0f );
      layout.setSlot( 0, 0.5, 0.0, 0.0, 0.0 );
      layout.setSlot( 1, 0.0, 0.0, 0.5, 0.5 );
      layout.setSlot( 2, 0.0, 0.5, 0.5, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }


   /**
    * Three full-height columns, each a third wide, from left to right. Slot 1 has left and right
    * insets of 1/3.
    */
   static void addThreeUpPT( @NonNull List< PhotoCollageLayout2 > layoutTemplates )
   {
      PhotoCollageLayout2 layout = new PhotoCollageLayout2( "3-up-p-t", 3, 1.0f );
      // Disabled before its slots are set, and otherwise built and added like every other template
      // here.
      layout.setEnabled( false );
      layout.setSlot( 0, 0.0, 0.0, 0.6666666666666666, 0.0 );
      layout.setSlot( 1, 0.3333333333333333, 0.0, 0.3333333333333333, 0.0 );
      layout.setSlot( 2, 0.6666666666666666, 0.0, 0.0, 0.0 );
      layout.countOrientations();
      layoutTemplates.add( layout );
   }
}
