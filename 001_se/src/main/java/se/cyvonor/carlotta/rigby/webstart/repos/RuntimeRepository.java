/*
 * Resolves a runtime's executable inside one unpacked runtime directory.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.util.List;

import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;

public class RuntimeRepository extends Repository{
    public RuntimeRepository(RuntimesRepository parent, String runtimeName) {
        super(parent, runtimeName);
    }

    public RepositoryItem getRuntimeExecutable(String executable) {
        // Splitting on '/' turns "bin/java" into [bin, java]; a string of only slashes such as "/"
        // gives an empty list, because split drops trailing empty strings.
        List<String> path=List.of(executable.split("/"));
        if (path.isEmpty()) {
            throw new LaunchException(String.format("could not get executable path from executable: runtime dir=%s, executable='%s'",
                    this,
                    executable));
        }
        return locate(path,false);
    }
}
