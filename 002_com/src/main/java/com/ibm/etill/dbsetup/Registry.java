/*
 * Declares registry access keyed by RegistryValue: reading, writing and deleting single values,
 * writing a Vector of values in one call, and saving or restoring file entries, all relative to a
 * current hive selected by an int.
 */
package com.ibm.etill.dbsetup;

import java.util.Vector;

public interface Registry
{

    public abstract int getCurrentHive();

    public abstract void setCurrentHive(int i);

    public abstract Vector getValue(RegistryValue registryvalue);

    public abstract void putValue(RegistryValue registryvalue);

    public abstract void delete(RegistryValue registryvalue);

    public abstract void putValues(Vector vector);

    public abstract RegistryValue getOneValue(RegistryValue registryvalue);

    public abstract void putFile(RegistryValue registryvalue);

    public abstract Vector getFile(RegistryValue registryvalue);
}
