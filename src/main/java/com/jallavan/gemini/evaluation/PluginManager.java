package com.jallavan.gemini.evaluation;

import com.jallavan.gemini.FileIO;
import com.jallavan.gemini.FileIOException;
import com.jallavan.gemini.Logger;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * <p>A class to manage available plugins.  Note, that the preferred
 * default evaluator is returned fetching all available evaluators.
 *
 * Particular evaluators can be returned by their names as well.
 * </p>
 */

public class PluginManager{

	private ArrayList plugins;
	private boolean fetchedPlugins;
	
	private FileIO ioManager;
	

    /**
     * main method, which lists the available plugins
     */
	public static void main(String[] args){
		
		PluginManager pm = new PluginManager();
		
		Plugin[] names = pm.getRegisteredPlugins();
		if (com.jallavan.Runtime.DEBUG) Logger.log(0, 
													"\nAvailable Plugins:");
		for (int i = 0; i < names.length; i++){
			if (com.jallavan.Runtime.DEBUG) Logger.log(0, 
			names[i]);
		}
		
	}
	/**
	 * This method is used to set the {@link FileIO FileIOManager} this {@code PluginManager} will use
	 * @param iom the {@link FileIO FileIOManager} to use
	 */
	protected void setIOManager(FileIO iom){
		ioManager = iom;
	}
	
	/**
     * <p>Given a particular evaluator name, fetch it if possible, and return it.</p>
     * @param name the name of the evaluator
     * @return the Evaluator which was found, if it was found, otherwise a default Evaluator
     */
	public Evaluator getEvaluator(String name){
		Evaluator eval = null;
		Plugin plg = null;
		// The first matching plugin that yields a non-null evaluator wins. A match that returns
		// null keeps the search going.
		for (int i = 0; i < plugins.size(); i++){
			plg = (Plugin) plugins.get(i);
			String plgName = plg.getName();
			// Plugins with a null name are skipped, so a null name argument never matches.
			if (plgName != null)
				if (plg.getName().equals(name)){
					eval = plg.getEvaluator();
					if (eval != null){
						// Setting i to the size ends the loop after the first usable match.
						i = plugins.size();
						if (com.jallavan.Runtime.DEBUG) Logger.log(0, 
								"found user's default plugin:  "+plg.toString());
					}
					else if (com.jallavan.Runtime.DEBUG) Logger.log(2, 
								"Got back null evaluator:  "+ plg.toString());
					
				}
		}

		// Unknown names and plugins that yield nothing fall back to a fresh DefaultEvaluator, so
		// this never returns null.
		if (eval != null)
			return eval;
		else return new DefaultEvaluator();
	}
	
	private final void fetchAvailablePlugins(){

		// The built-in evaluator is always registered first, so the list is never empty.
		plugins.add(new Plugin(new DefaultEvaluator(), DefaultEvaluator.class));

		// Set before the folder scan so a failing scan still counts as fetched and is not retried
		// by getRegisteredPlugins.
		fetchedPlugins = true;

		String classFiles[];
		try{

			// A folder that can't be listed is treated as holding no plugin files, leaving only
			// the built-in evaluator.
			classFiles = FileIO.getPluginNames(FileIO.getPluginsFolder());
		} catch(FileIOException e){

			if (com.jallavan.Runtime.DEBUG) Logger.log(5, 
					"Couldn't load plugins:  "+e);

			//fall back on an empty list of plugin files
			classFiles = new String[] {};
		}

		// Every plugin class is resolved against this single URL, so plugins must sit directly
		// under the plugin path.
		URL pluginPath[] = new URL[] {ioManager.getPluginPathURL()};
		if (com.jallavan.Runtime.DEBUG) Logger.log(0, 
		"Loading Plugins from: " + pluginPath[0].toExternalForm());

		for (int i = 0; i < classFiles.length; i++){
			// Names of six characters or fewer are skipped, since stripping the six-character
			// ".class" suffix would leave nothing. For example, "Foo.class" has length 9 and gives
			// "Foo".
			int nameLength = classFiles[i].length();
			
			//perform a simple check here if the string is class file
			//if the string isn't longer than 6 characters, couldn't be valid
			if (nameLength > 6){
				//class files need to be substringed to remove .class and just get name
				String pluginName = classFiles[i].substring(0, nameLength-6);
				// Each candidate gets its own class loader, and any load, link or instantiation
				// failure only drops that file and moves on to the next.
				try{
					//create a class loader to load plugin; its parent is the loader of the program's
					//classes (the launcher's), so the plugin can see AbstractEvaluator
					URLClassLoader cLoader = new URLClassLoader(pluginPath, PluginManager.class.getClassLoader());
					//force class to load and initialize
					Class cl = Class.forName(pluginName, true, cLoader);

					//create plugin if it passes instanceof check
					Object obj = cl.newInstance();
					// Classes that load but don't implement Evaluator are logged and ignored.
					if (obj instanceof Evaluator){
						plugins.add(new Plugin((Evaluator)obj,cl));
						if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
						"Added '"+pluginName
						+" to available plugins");
					}
					else{
						if (com.jallavan.Runtime.DEBUG) Logger.log(5, 
						"The class '"+pluginName +"' is not a plugin");
					}
				} catch (ExceptionInInitializerError e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				} catch (InstantiationException e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				} catch (LinkageError e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				} catch (ClassNotFoundException e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				} catch (IllegalAccessException e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				} catch (RuntimeException e){
					if (com.jallavan.Runtime.DEBUG) Logger.log(1, 
					"Couldn't load plugin '"
					+pluginName
					+"' "+e);
				}


			}
		}

	}
	
	/**
	 * This fetches the default plugin.  The name of the default plugin is read in from a properties file.
	 * @return the default plugin, or a plugin wrapping a {@code DefaultEvaluator} if none was found
	 */
	public Plugin getDefaultPlugin(){
		String defaultPluginName;
		Plugin result = null;
		
		try{
			defaultPluginName = FileIO.readDefaultProperty("defaultPlugin");
			for (int i = 0; i < plugins.size(); i++){
				Plugin tmp = (Plugin)plugins.get(i);
				// The loop runs through the whole list, so when several plugins share the
				// configured name, the last one registered wins.
				if (tmp.getName() != null && tmp.getName().equals(defaultPluginName)){
					result = tmp; //make sure for loop completes to get latest default
					if (com.jallavan.Runtime.DEBUG) Logger.log(0, 
					"found user's default plugin:  "+tmp.toString());
				}
			}
		} catch (FileIOException e){

			if (com.jallavan.Runtime.DEBUG) Logger.log(7,
					"Couldn't read default properties file, falling back on built-in methods \n" +
					e);
			
		}
		
		//if can't find the specified evaluator, just fall back on the default
		if (result ==null){
			// This fallback has no class, so its getEvaluator always returns the same held
			// instance.
			result = new Plugin(new DefaultEvaluator(), null);
		}
		
		return result;
	}

	/**
	 * <p>Return the list of found {@code Evaluator Evaluators}, fetching them first if that hasn't been done yet.
	 *</p>
	 * @return the registered plugins
	 */
	public Plugin[] getRegisteredPlugins(){
		// The constructor already fetches, so this guard only matters if fetchedPlugins is reset.
		if (fetchedPlugins == false){
			fetchAvailablePlugins();
		}
		// Returns a snapshot array, so callers can't change the internal list.
		Plugin[] result = new Plugin[plugins.size()];
		
		for (int index =0; index<result.length; index++){
			result[index] = (Plugin)plugins.get(index);
		}

		return result;
	}

	private final void initFields(){
		ioManager = null;
		fetchedPlugins = false;
	}
	
	public PluginManager(){
		initFields();
		plugins = new ArrayList();
		// Plugins are scanned eagerly, so the folder is read while the manager is being
		// constructed.
		fetchAvailablePlugins();
	}


    /**
     * <p>This is a class that encapsulates &amp; represents an {@code Evaluator}. It holds an instance of the
     * Evaluator together with its class; {@link #getEvaluator()} creates a new instance from the class, falling
     * back on the held instance if that isn't possible.
     *</p>
     */
    public class Plugin{
        private Evaluator evaluator;
        private Class evalClass;

        /**
         * <p>Create a new Evaluator if possible, otherwise return the Evaluator held by this plugin</p>

         * @return an {@code Evaluator}
         */
        public Evaluator getEvaluator(){
            // A fresh instance is created on each call whenever the class can be instantiated. The
            // held instance is only the fallback after a failure or when there is no class.
            Object obj = null;
            try{
                if (evalClass != null)
                    obj = evalClass.newInstance();
            }   catch (ExceptionInInitializerError e){
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "Couldn't create new Evaluator:  "
                                    +getName());
            } catch (InstantiationException e){
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "Couldn't create new Evaluator:  "
                                    +getName());
            } catch (LinkageError e){
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "Couldn't create new Evaluator:  "
                                    +getName());
            } catch (IllegalAccessException e){
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "Couldn't create new Evaluator:  "
                                    +getName());
            } catch (SecurityException e){
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "Couldn't create new Evaluator:  "
                                    +getName());
            }
            Evaluator result;
            if (obj instanceof Evaluator){
                result = (Evaluator)obj;
                if (com.jallavan.Runtime.DEBUG) Logger.log(1,
                                    "Created new Evaluator:  "+
                                    getName());
            }
            else{
                if (com.jallavan.Runtime.DEBUG) Logger.log(5,
                                    "'" + getName()+ "' wasn't an Evaluator");
                // The held evaluator is also what every description and name accessor uses, so
                // those never reflect a new instance.
                result = evaluator;
            }
            return result;

        }
        /**
         * <p>Specialized toString method, which returns a short description of the Evaluator
         *@return a string describing the plugin</p>
         */
        public String getShortDescription(){
            return evaluator.getShortDescription();
        }

        /**
         * <p>Specialized toString method, which returns a long description of the Evaluator</p>
         *@return a string describing the plugin
         */
        public String getAdvancedDescription(){
            return evaluator.getAdvancedDescription();
        }

        /**<p>Specialized toString method, which returns the advanced description of the Evaluator</p>
         * @return a string describing the plugin
         */
        public String getDetails(){
            return evaluator.getAdvancedDescription();
        }
        /**
         * <p>Return the name of the Evaluator</p>
         * @return the name of this plugin
         */
        public String getName(){
            return evaluator.getName();
        }

        /**
         * <p>The purpose of this is to make it easy to add these objects to lists and other structures that
         * use strings.</p>
         * @return the name of the Evalutor
         */
        public String toString(){
            return getName();
        }
        /**
         * public constructor, which simply creates an instance holding a particular Evaluator and Class
         */
        public Plugin(Evaluator e, Class c){
            evaluator = e;
            evalClass = c;
        }
    }

}
