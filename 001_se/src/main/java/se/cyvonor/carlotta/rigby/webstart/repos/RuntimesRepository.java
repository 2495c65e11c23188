/*
 * Manages the runtimes directory. It hands out the executable of an unpacked runtime, unpacking
 * the runtime on a pool thread when needed, and removes runtimes that no application in use still
 * needs. Runtime directories are named by the last part of the runtime URI, and both
 * getRuntimeExecutable and purgeRuntimes match directory names against that value.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.Resource;
import se.cyvonor.carlotta.rigby.webstart.common.RuntimeResource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;

public class RuntimesRepository extends RootAwareRepository<RootRepository> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    public RuntimesRepository(RootRepository parent, String name) {
        super(parent, name);
    }


    public Supplier<RepositoryItem> getRuntimeExecutable(RuntimeResource runtime) {
        String executable = runtime.getExecutable();

        Objects.requireNonNull(executable, String.format("could not find executable info for runtime=%s", runtime));

        String runtimeName = Util.lastPart(runtime.getUri());

        RepositoryItem runtimeItem = item(runtimeName);
        // A directory that exists, passes the tamper check and whose executable resolves is reused
        // at once. If the executable does not resolve, the directory goes to the trash and is
        // unpacked again under the same name.
        if (runtimeItem.existsAndIsUntamperedWith()) {
            RuntimeRepository runtimeRepository = new RuntimeRepository(this, runtimeName);
            RepositoryItem runtimeExecutable = runtimeRepository.getRuntimeExecutable(executable);
            if (runtimeExecutable != null) {
                return () -> runtimeExecutable;
            }
            else {
                logger.warn(String.format("runtime executable missing or writeable, ignoring: repo=%s, executable=%s",
                        runtimeRepository,
                        executable));
                moveToTrash(runtimeRepository);
            }
        }

        // The unpack task is submitted immediately; the returned supplier only waits for it.
        ForkJoinTask<RepositoryItem> forkJoinTask = ForkJoinPool.commonPool()
                .submit(() -> {
                    runtimeItem.unpack(runtime);
                    return new RuntimeRepository(this, runtimeName).getRuntimeExecutable(executable);
                });

        // Cancellation and task failure surface as LaunchException; an interrupt is logged and the
        // wait is repeated, so the supplier returns only after the task ends.
        return () -> {
            for (;;) {
                try {
                    return forkJoinTask.get();
                }catch(CancellationException cEx) {
                    throw new LaunchException("got cancelled", cEx);
                }catch(ExecutionException eEx){
                    throw new LaunchException(String.format("could not get result of runtime download task"), eEx);
                }catch(InterruptedException iEx){
                    logger.error("got interrupted", iEx);
                }
            }
        };
    }

    /**
     * Obsolete directories are moved to the trash; anything that is not a visible directory is
     * handed to cleanupFile instead.
     */
    private void purgeItem(RepositoryItem runtimeItem) {
        if (runtimeItem.isVisibleDirectory()) {
            logger.info(String.format("deleting obsolete runtime %s", runtimeItem));
            moveToTrash(runtimeItem.asRepository());
        }else {
            runtimeItem.cleanupFile();
        }
    }

    public void purgeRuntimes(List<Application> applicationsInUse){
        // Only runtimes matching the current platform count as in use, so a runtime kept for
        // another platform is purged here. An empty application list purges every entry in the
        // directory.
        Set<String> runtimesCurrentlyInUse = applicationsInUse.stream()
                .map(Application::getRuntimes)
                .flatMap(Collection::stream)
                .filter(ApplicationRepository::matchingPlatform)
                .map(Resource::getUri)
                .map(Util::lastPart)
                .collect(Collectors.toSet());

        list().filter(runtime->!runtimesCurrentlyInUse.contains(runtime.getName()))
                .forEach(this::purgeItem);
    }

}
