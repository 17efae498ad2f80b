/*
 * Orders media entities by one sort option: items read one property and groups another, and the
 * option's sort key picks how the two values are compared. compare first places an entity with no
 * property before one that has a property. Otherwise it compares dates, case-insensitive strings
 * or whole numbers, and any other key throws.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.util.Comparator;
import java.util.Date;

public final class MediaEntityComparator
   implements Comparator<MediaEntity>
{
   private final int sortIndex;
   private final MediaProperty itemProperty;
   private final MediaProperty groupProperty;

   public MediaEntityComparator(SortOption sortOption)
   {
      sortIndex = sortOption.getSortKey();
      itemProperty = sortOption.getItemProperty();
      groupProperty = sortOption.getProperty();
   }

   /**
    * Picks the item property for a MediaItem and the group property for a MediaItemGroup. Any
    * other entity gets null, which compare sorts first.
    */
   private MediaProperty propertyFor(MediaEntity mediaEntity)
   {
      MediaProperty result;

      if (mediaEntity instanceof MediaItem)
      {
         result = itemProperty;
      }
      else if (mediaEntity instanceof MediaItemGroup)
      {
         result = groupProperty;
      }
      else
      {
         result = null;
      }

      return result;
   }

   @Override
   public int compare(MediaEntity mcA, MediaEntity mcB)
   {
      int result = 0;
      //Entities without a sort property sort before entities with one.
      MediaProperty propertyA = propertyFor(mcA);
      MediaProperty propertyB = propertyFor(mcB);
      if ((null == propertyA) && (null != propertyB))
      {
         result = -1;
      } 
      else if ((null != propertyA) && (null == propertyB))
      {
         result = 1;
      }
      else
      {
         // Reached when both properties are set or both are null, so neither entity has been
         // ranked yet.
         Object oA = mcA.getValueForProperty(propertyA);
         Object oB = mcB.getValueForProperty(propertyB);

         // Keys 0 and 1 compare dates; 3, 4 and 8 compare strings; 5 compares numbers. Key 6 and
         // any unlisted key throw.
         switch (sortIndex)
         {
            case 0:
            case 1:
            {
               // A missing date becomes the current time, so it sorts after past dates and before
               // future ones.
               Date dateA = (oA != null) ? (Date)oA : new Date();
               Date dateB = (oB != null) ? (Date)oB : new Date();
               result = dateA.compareTo(dateB);
               break;
            }
            case 3:
            case 4:
            case 8:
            {
               String strA = (oA != null) ? (String)oA : "";//empty string sorts before nonempty string
               String strB = (oB != null) ? (String)oB : "";
               result = strA.compareToIgnoreCase(strB);
               break;
            }
            case 5:
            {
               long longA = 0;
               long longB = 0;
               // Only Long and Integer values are read; null or any other type counts as 0.
               if (oA instanceof Long)
               {
                  longA = (Long)oA;
               }
               else if (oA instanceof Integer)
               {
                  longA = (Integer)oA;
               }
               if (oB instanceof Long)
               {
                  longB = (Long)oB;
               }
               else if (oB instanceof Integer)
               {
                  longB = (Integer)oB;
               }
               long diff = longA - longB;
               // Only the sign of the difference is kept; e.g. 3 and 10 give -7, so the result is
               // -1.
               result = (diff < 0) ? -1 : (diff > 0) ? 1 : 0;
               break;
            }
            case 6:
            default:
               // These keys have no comparison, so sorting with them fails even for entities whose
               // values are equal.
               throw new IllegalStateException();
         }
      }

      return result;
   }
   
   public String toString()
   {
      return "MediaContentComparator [mSortIndex=" + sortIndex + ", mItemSortIndex=" + itemProperty + ", mGroupSortIndex=" + groupProperty + "]";
   }
}
