/*
 * Loads classes parent-first and falls back to its own dex path only when the parent cannot
 * resolve a name. LYContext builds one with the host's class loader as parent, so host classes win
 * over same-named classes in the apk.
 */
package com.ZaldaTo.rec.ui;

import dalvik.system.DexClassLoader;

/**
 * 先委托父加载器，找不到时再从dex中加载
 */
public class LYClassLoader extends DexClassLoader {    
    public LYClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);        
            
    }
    @Override
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        // 0. 判断是否已经加载
        Class<?> clazz = findLoadedClass(className);
        if (clazz == null) {

            // 1. 调用父加载器的loadClass方法
            try {
                clazz = getParent().loadClass(className);
            } catch (ClassNotFoundException e) {
                //ignore
            }
            // Reached only when the parent threw; findClass then throws ClassNotFoundException
            // itself if the dex lacks the class.
            if (clazz == null) {
                // 2. 父加载器找不到时从自己的dex中查找
                clazz = findClass(className);
            }
        }
        return clazz;
    }    
}
