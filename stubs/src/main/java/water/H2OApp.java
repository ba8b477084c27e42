/*
 * Stand-in for the H2O application main class (water.H2OApp) that the served H2O artifacts
 * lack; setJar demands it as the jar's Main-Class. The build packs it into target/h2o.jar.
 */
package water;

public class H2OApp
{
    public static void main(String[] args)
    {
        H2OStarter.start(args, System.getProperty("user.dir"));
    }
}
