/*
 * Sorts suite lists in place by name, ignoring case, and returns the same list.
 */
package com.dorrivan.android.dasboard.viewer.utilities;

import com.dorrivan.android.dasboard.viewer.model.OMSuite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayListSorter 
{
   public static ArrayList<OMSuite> sortSuitesByName( 
         ArrayList< OMSuite > listToSort ) 
   {
      Collections.sort( listToSort, new bySuiteName() );
      return listToSort;
   }

   /**
    * Raw Comparator that casts both arguments to OMSuite, so any other element type throws
    * ClassCastException.
    */
   public static class bySuiteName implements Comparator
   {
      @Override
      public int compare(Object one, Object two) 
      {
         return ((OMSuite) one).getName().compareToIgnoreCase(
            ((OMSuite)two).getName());
      }
   }
}
