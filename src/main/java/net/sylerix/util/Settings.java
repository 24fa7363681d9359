/*
 * Each getter keys the stored setting by the parameter's path and key joined with a slash, creates
 * the stored entry from the default when none exists, and otherwise writes it again when its
 * serialized form differs from the rebuilt parameter. It then reads the system preference node at
 * the parameter's path under the key name, and returns the preference when present and not
 * redundant, else the stored value. The int, boolean and text getters repeat the same sequence;
 * putInt writes to the store only.
 */
package net.sylerix.util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import net.sylerix.flip.engine.DatabaseManager;
import net.sylerix.mdml.Parameter;

/**
 * Reads and writes parameter settings through the DatabaseManager.
 * A system preference for the parameter overrides the stored value;
 * a preference equal to both the stored value and the default is
 * removed as redundant.
 */
public class Settings {
     /**
      * Protected so only subclasses construct it; every method is static.
      */
     protected Settings() {}

     /**
      * Returns default_value without touching the store or preferences when parameter, its path or
      * its key is null.
      */
     public static int getInt( Parameter parameter, int default_value ) {
          if ( parameter == null ) {
               return default_value;
          }
          String path = parameter.getPath();
          String name = parameter.getKey();
          if ( name == null || path == null ) {
               return default_value;
          }
          String key_path = path + "/" + name;
          int committed_default_value = default_value;
          int parameter_default_value = default_value;
          int value = default_value;
          // Sets the parameter's default before the lookup, so any write below carries the
          // caller's default.
          parameter.setDefault( Integer.toString( parameter_default_value ) );
          Parameter db_param = DatabaseManager.getSetting( key_path );

          // First use: the default becomes the stored value.
          if ( db_param == null ) {
               parameter.setValue( value );
               DatabaseManager.putSetting( key_path, parameter );
          } else {
               // A stored value wins over the caller's default; the store is written again only
               // when its serialized form differs from the updated parameter.
               committed_default_value = db_param.getValueAsInt();
               value = committed_default_value;
               parameter.setValue( value );

               // Store again if the serialized forms differ
               if ( !db_param.serialize().equals( parameter.serialize() ) ) {
                    DatabaseManager.putSetting( key_path, parameter );
               }
          }

          int rtn_value = value;
          default_value = parameter_default_value;

          // Read any preference value before the defaults
          Preferences preferences = Preferences.systemRoot().node( path );
          if ( preferences.get( name, null ) != null ) {
               // Preferences.getInt falls back to default_value when the text is not an integer.
               // The override is used unless it equals both the stored value and the default:
               // default 10, stored 10, preference 12 returns 12; default 10, stored 15,
               // preference 15 returns 15 and keeps it; preference 10 with stored 10 is deleted
               // and 10 is returned.
               int override = preferences.getInt( name, default_value );
               if ( override != committed_default_value ||
                    override != default_value ) {
                    rtn_value = override;
               } else {
                    // remove redundent preference
                    preferences.remove( name );
                    // A BackingStoreException from flush is ignored; the stored value is returned
                    // either way.
                    try {
                         preferences.flush();
                    } catch ( BackingStoreException e ) {}
               }
          }

          // Return the preferences value if it exists
          return rtn_value;
     }


     /**
      * Writes value and default to the store under path/key and returns true; any system
      * preference stays in place, so getInt may still return the preference. Returns false when
      * parameter, path or key is null.
      */
     public static boolean putInt(
            Parameter parameter,
            int value,
            int default_value ) {
          if ( parameter == null ) {
               return false;
          }

          String path = parameter.getPath();
          String name = parameter.getKey();
          if ( name == null || path == null ) {
               return false;
          }

          path = path + "/" + name;
          parameter.setValue( value );
          parameter.setDefault( Integer.toString( default_value ) );
          DatabaseManager.putSetting( path, parameter );

          return true;
     }

     /**
      * Same sequence as getInt, for booleans.
      */
     public static boolean getBoolean(
            Parameter parameter,
            boolean default_value ) {
          if ( parameter == null ) {
               return default_value;
          }
          String path = parameter.getPath();
          String name = parameter.getKey();
          if ( name == null || path == null ) {
               return default_value;
          }
          String key_path = path + "/" + name;
          boolean committed_default_value = default_value;
          boolean parameter_default_value = default_value;
          boolean value = default_value;

          parameter.setDefault( Boolean.toString( parameter_default_value ) );
          Parameter db_param = DatabaseManager.getSetting( key_path );

          if ( db_param == null ) {
               parameter.setValue( value );
               DatabaseManager.putSetting( key_path, parameter );
          } else {
               // The stored value is read as a boolean with the caller's default passed along.
               committed_default_value = db_param.getValueAsBoolean( value );
               value = committed_default_value;
               parameter.setValue( value );

               // Store again if the serialized forms differ
               if ( !db_param.serialize().equals( parameter.serialize() ) ) {
                    DatabaseManager.putSetting( key_path, parameter );
               }
          }

          boolean rtn_value = value;
          default_value = parameter_default_value;
          // Read any preference value before the defaults
          Preferences preferences = Preferences.systemRoot().node( path );
          if ( preferences.get( name, null ) != null ) {
               // Preferences.getBoolean gives default_value unless the text is true or false in
               // any case, so an unreadable entry acts as the default and is removed when the
               // stored value is the default too.
               boolean override = preferences.getBoolean( name, default_value );

               if ( override != committed_default_value ||
                    override != default_value ) {
                    rtn_value = override;
               } else {
                    // remove redundent preference
                    preferences.remove( name );
                    try {
                         preferences.flush();
                    } catch ( BackingStoreException e ) {}
               }
          }
          return rtn_value;
     }


     /**
      * Same sequence as getInt, for text, comparing with equals.
      */
     public static String getText(
            Parameter parameter,
            String default_value ) {
          if ( parameter == null ) {
               return default_value;
          }
          String path = parameter.getPath();
          String name = parameter.getKey();
          if ( name == null || path == null ) {
               return default_value;
          }
          String key_path = path + "/" + name;
          String committed_default_value = default_value;
          String parameter_default_value = default_value;
          String value = default_value;

          parameter.setDefault( parameter_default_value );
          Parameter db_param = DatabaseManager.getSetting( key_path );

          // First use stores the default as the parameter's text.
          if ( db_param == null ) {
               parameter.setText( value );
               DatabaseManager.putSetting( key_path, parameter );
          } else {
               // The stored text replaces the caller's default as the result unless a preference
               // overrides it.
               committed_default_value = db_param.getText();
               value = committed_default_value;
               parameter.setValue( value );

               // Store again if the serialized forms differ
               if ( !db_param.serialize().equals( parameter.serialize() ) ) {
                    DatabaseManager.putSetting( key_path, parameter );
               }
          }
          String rtn_value = value;
          default_value = parameter_default_value;
          // Read any preference value before the defaults
          Preferences preferences = Preferences.systemRoot().node( path );
          if ( preferences.get( name, null ) != null ) {
               String override = preferences.get( name, default_value );

               // With default "a" and stored "a", a preference "a" is removed; any other
               // preference text is returned.
               if ( ( !override.equals( committed_default_value ) ) ||
                    ( !override.equals( default_value ) ) ) {
                    rtn_value = override;
               } else {
                    // remove redundent preference
                    preferences.remove( name );
                    try {
                         preferences.flush();
                    } catch ( BackingStoreException e ) {}
               }
          }
          return rtn_value;
     }

}
