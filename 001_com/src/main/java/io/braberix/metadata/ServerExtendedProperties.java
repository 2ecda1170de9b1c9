/*
 * Keeps one bucket count string in a static field shared by the whole process; it is null until it
 * is set.
 */
package io.braberix.metadata;

public class ServerExtendedProperties
{
    private static String bucketCount;

    private ServerExtendedProperties()
    {
    }

    public static void setBucketCount(String bucketCount)
    {
        ServerExtendedProperties.bucketCount = bucketCount;
    }

    public static String getBucketCount()
    {
        return ServerExtendedProperties.bucketCount;
    }
}
