/*
 * Serves as the top of the per-user cache directory tree and hands out views of its subdirectories
 * (applications, cache, runtimes, trash). Every accessor builds a new view object, and the only
 * field is the logger. Queries about installed and running applications go through the
 * applications view. Removal goes through the trash: items are moved there first and the trash is
 * deleted afterwards, as in delete, purge and clearCache. Runtimes are either unpacked on a pool
 * thread behind a blocking supplier or found under system program directories, and an unpacked
 * runtime can be checked file by file against signed expectations keyed by name path. The shared
 * instance is built when the class loads.
 */
package se.cyvonor.carlotta.rigby.webstart.repos;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import net.harawata.appdirs.AppDirsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.cyvonor.carlotta.rigby.webstart.Instance;
import se.cyvonor.carlotta.rigby.webstart.common.Application;
import se.cyvonor.carlotta.rigby.webstart.common.CarlottaRuntimeResource;
import se.cyvonor.carlotta.rigby.webstart.common.LaunchException;
import se.cyvonor.carlotta.rigby.webstart.common.RuntimeItem;
import se.cyvonor.carlotta.rigby.webstart.common.RuntimeResource;
import se.cyvonor.carlotta.rigby.webstart.common.Util;
import se.cyvonor.carlotta.rigby.webstart.exceptions.InvalidSignatureException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.SuspiciousFileException;
import se.cyvonor.carlotta.rigby.webstart.exceptions.VerificationException;
import se.cyvonor.carlotta.rigby.webstart.io.VerifyingInputStream;
import se.cyvonor.carlotta.rigby.webstart.ui.Target;
import se.cyvonor.carlotta.rigby.webstart.ui.WebstartApplication;

public class RootRepository extends Repository {
    private static final String APP_AUTHOR = "Example_Vendor";
    private static final String APP_NAME = "se.cyvonor.carlotta.rigby.webstart";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private RootRepository(Path dir) {
        super(dir);
    }

    private ApplicationsRepository apps() {
        return new ApplicationsRepository(this);
    }

    public CacheRepository getCache() {
        return new CacheRepository(this);
    }

    public ApplicationRepository application(Application app) {
        return apps().createAppDirIfMissing(app);
    }

    /**
     * Boxes the key into an Optional so both lookups chain with flatMap; an unknown key or an
     * application repository that reads as empty both end in an empty result.
     */
    public Optional<Application> lookup(int appKey) {
        return Optional.of(appKey)
                .flatMap(apps()::lookup)
                .flatMap(ApplicationRepository::read);
    }

    /**
     * Applications whose id equals the URI are searched in stream order, and the first instance
     * found among them is returned.
     */
    public Optional<Instance> runningInstance(URI uri) {
        return activeApplications()
                .filter(app -> app.getId().equals(uri))
                .flatMap(this::applicationInstances)
                .findFirst();
    }

    public Stream<Instance> runningInstances() {
        return activeApplications().flatMap(this::applicationInstances);
    }

    /**
     * An application counts as running as soon as its instance stream yields one element;
     * findFirst stops there.
     */
    public Stream<Target> runningApplications() {
        return activeApplications().filter(app -> applicationInstances(app).findFirst().isPresent())
                .map(this::getTarget);
    }

    public Stream<Target> getCurrentTargets() {
        return activeApplications()
                .map(this::getTarget);
    }

    /**
     * Picks one application per entry of the applications map: the value of the inner map's first
     * entry, then its element at index 0. An empty inner map makes get() throw
     * NoSuchElementException, so each inner map must hold at least one entry.
     */
    private Stream<Application> activeApplications() {
        return apps().applicationMap().values().stream()
                .map(v -> v.entrySet().stream().findFirst().get().getValue().get(0));
    }

    public Stream<Instance> applicationInstances(Application app) {
        return apps().applicationInstances(app);
    }

    public Optional<Image> getAppIcon(Application app) {
        return apps()
                .getExistingAppDir(app)
                .map(appRepo -> appRepo.getImageIcon(app.getIcons()));
    }

    /**
     * Optional.of throws NullPointerException for a null app, and the Target's id is empty only
     * when getId returns null; with no application directory the default image is used.
     */
    public Target getTarget(Application app) {
        Image icon = getAppIcon(app).orElseGet(WebstartApplication::getDefaultImage);
        return new Target(
                Optional.of(app).map(Application::getId),
                icon
        );
    }

    private TrashRepository getTrash() {
        return new TrashRepository(this);
    }

    public void moveToTrash(Repository repo) {
        getTrash().moveHere(repo);
    }

    public void emptyTrash() {
        // Deletes only when the trash directory exists, which asRepositoryIfExists signals by
        // returning non-null.
        if (item("trash").asRepositoryIfExists() != null) {
            getTrash().delete(false);
        }
    }

    public List<Application> getMatchingApplications(URI id) { return apps().getMatchingApplications(id); }

    /**
     * An application without a directory is left alone; otherwise its directory is moved to the
     * trash, where it stays until the trash is emptied.
     */
    public void delete(Application app) {
        apps()
                .getExistingAppDir(app)
                .ifPresent(appRepo -> getTrash().moveHere(appRepo));
    }

    public void save(Application app, Instance instance) {
        apps().save(app, instance);
    }

    /**
     * Cache and runtime purges run first so that anything they move to the trash is removed by the
     * final emptyTrash in the same call.
     */
    public void purge(List<Application> applicationsInUse) {
        getCache().purgeCache(applicationsInUse);
        getRuntimes().purgeRuntimes(applicationsInUse);
        emptyTrash();
    }

    public void clearCache() {
        // Collects each application's jar directory, but only where it exists and passes the
        // tamper check; each listed item gets its own ApplicationRepository built from its name.
        List<Repository> victims = apps()
                .list()
                .map(item -> new ApplicationRepository(item.getName(), apps()))
                .map(ApplicationRepository::jar)
                .filter(RepositoryItem::existsAndIsUntamperedWith)
                .map(RepositoryItem::asRepository)
                .collect(Collectors.toList());
        // The whole cache and runtimes trees are added without the tamper check that the jar
        // directories had to pass.
        victims.add(getCache());
        victims.add(getRuntimes());

        var trash = getTrash();
        victims.forEach(trash::moveHere);
        // The truststore is moved only when it exists and passes the tamper check; every victim is
        // in the trash before the single delete that follows.
        Optional.of(truststore())
                .filter(RepositoryItem::existsAndIsUntamperedWith)
                .ifPresent(trash::moveHere);
        trash.delete(false);


    }

    public RepositoryItem truststore() {
        return item("truststore");
    }

    public RepositoryItem domainKeyStoreConfig() {
        return item("StartaCarlotta.dks");
    }

    private RuntimesRepository getRuntimes() { return new RuntimesRepository(this, "runtimes"); }

    private RuntimesRepository getCarlottaRuntimes() { return new RuntimesRepository(this, "carlotta-runtimes"); }

    /**
     * When the unpacked runtime directory exists, passes the tamper check and its executable
     * resolves, the supplier returns that item at once. When the directory exists but the
     * executable does not resolve, the directory is moved to the trash and the runtime is unpacked
     * again under the same name.
     */
    @Deprecated(since = "1.0.7")
    public Supplier<RepositoryItem> getRuntimeExecutable(RuntimeResource runtime) {
        String executable = runtime.getExecutable();

        Objects.requireNonNull(executable, String.format("could not find executable info for runtime=%s", runtime));

        RuntimesRepository runtimes = getRuntimes();
        String runtimeName = Util.lastPart(runtime.getUri());

        RepositoryItem runtimeItem = runtimes.item(runtimeName);
        if (runtimeItem.existsAndIsUntamperedWith()) {
            RuntimeRepository runtimeRepository = new RuntimeRepository(runtimes, runtimeName);
            RepositoryItem runtimeExecutable = runtimeRepository.getRuntimeExecutable(executable);
            if (runtimeExecutable != null) {
                return () -> runtimeExecutable;
            }
            else {
                logger.warn(String.format("runtime executable missing or writeable, ignoring: repo=%s, executable=%s",
                        runtimeRepository,
                        executable));
                getTrash().moveHere(runtimeItem);
            }
        }

        // Unpacking starts on the common pool as soon as this method runs, not when the supplier
        // is called, so the caller can do other work before asking for the result.
        ForkJoinTask<RepositoryItem> forkJoinTask = ForkJoinPool.commonPool()
                .submit(() -> {
                    runtimeItem.unpack(runtime);
                    return new RuntimeRepository(runtimes, runtimeName).getRuntimeExecutable(executable);
                });

        // Blocks until the task ends. Cancellation and task failure become LaunchException; an
        // interrupt is logged and the wait starts again, so the supplier returns only after the
        // task has finished.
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
     * Looks only under system program directories: the ProgramFiles environment variable on
     * Windows and /Applications on macOS. Any other platform has no candidates and gets null.
     */
    public Path getCarlottaRuntimeExecutable(CarlottaRuntimeResource carlottaRuntimeResource) {

        String executable = carlottaRuntimeResource.getExecutable();

        Objects.requireNonNull(executable, String.format("could not find executable info for carlotta runtime=%s", carlottaRuntimeResource));

        List<Path> systemProgramFilesPaths = new ArrayList<>();
        switch (ApplicationRepository.getCurrentPlatform()) {
            case WINDOWS:
                // An unset ProgramFiles variable makes getenv return null, which empties the
                // Optional, so no path is added.
                Optional.of("ProgramFiles")
                        .map(System::getenv)
                        .map(Path::of)
                        .ifPresent(systemProgramFilesPaths::add);
                break;
            case MACOS:
                systemProgramFilesPaths.add(Path.of("/Applications"));
                break;
            default:
                break;
        }

        // A candidate qualifies when its base directory exists and the resolved file is executable
        // but not writable by this process; the first one that qualifies is returned, otherwise
        // null.
        return systemProgramFilesPaths.stream()
                .filter(Files::isDirectory)
                .map(programFiles -> programFiles.resolve(executable))
                .filter(Files::isExecutable)
                .filter(p -> !Files.isWritable(p))
                .findFirst()
                .orElse(null);

    }


    /**
     * Built during class initialisation; APP_NAME and APP_AUTHOR are compile-time constants, so
     * they are already set when createRootRepository runs.
     */
    public static final RootRepository gInstance = createRootRepository();
    private static RootRepository createRootRepository() {
        final Path cacheDirPath = Path.of(
                AppDirsFactory.getInstance()
                        .getUserCacheDir(
                                APP_NAME,
                                null,
                                APP_AUTHOR));

        Path appNameFileName = Path.of(APP_NAME);
        Path appAuthorFileName = Path.of(APP_AUTHOR);

        var ancestor = cacheDirPath;
        // Walks up to the nearest component named exactly APP_NAME; if there is none, ancestor
        // ends up null and the level-by-level walk below is skipped.
        while (ancestor != null && !appNameFileName.equals(ancestor.getFileName())) {
            ancestor = ancestor.getParent();
        }
        if (ancestor != null) {
            ancestor = ancestor.getParent();
        }
        // Goes one level higher only when that parent is named APP_AUTHOR. For a cache path
        // /h/Example_Vendor/v/se.cyvonor.carlotta.rigby.webstart/c, ancestor becomes
        // /h/Example_Vendor and the relative path v/se.cyvonor.carlotta.rigby.webstart/c has three
        // names. For /h/.cache/se.cyvonor.carlotta.rigby.webstart it stays /h/.cache, with one
        // name.
        ancestor = Optional.ofNullable(ancestor)
                .map(Path::getParent)
                .filter(parent -> appAuthorFileName.equals(parent.getFileName()))
                .orElse(ancestor);

        if (ancestor != null) {
            Path relativePath = ancestor.relativize(cacheDirPath);
            Repository repo = new Repository(ancestor);
            // Opens each name below the previous level through item(...).asRepository(), from the
            // ancestor down to the cache directory itself.
            for (int i = 0; i < relativePath.getNameCount(); i++) {
                repo = repo.item(relativePath.getName(i).toString()).asRepository();
            }
        }

        return new RootRepository(cacheDirPath);
    }

    /**
     * Checks one unpacked file against its expected entry. It decodes the Base64 signature,
     * requires the file to exist and pass the tamper check, reads the whole file through
     * VerifyingInputStream, and then makes the owner-execute bit match the expected flag.
     */
    private void verifyItem(RepositoryItem repositoryItem, RuntimeItem expectedItem) {

        // A null signature empties the Optional and raises LaunchException; malformed Base64 makes
        // the decoder throw IllegalArgumentException instead.
        byte[] expectedSignature = Optional.of(expectedItem)
                .map(RuntimeItem::getSignature)
                .map(Base64.getDecoder()::decode)
                .orElseThrow(() -> new LaunchException(String.format("could not decode signature from expected item %s", expectedItem.getName())));

        if (!repositoryItem.existsAndIsUntamperedWith()) {
            throw new SuspiciousFileException(repositoryItem.toString());
        }

        try (InputStream inputStream=Files.newInputStream(repositoryItem.toPath())) {
            // The bytes go to a null stream because only reading them through the wrapper matters;
            // the supplier provides the InvalidSignatureException naming this item.
            VerifyingInputStream.wrap(inputStream,
                    expectedSignature,
                    ()->new InvalidSignatureException(expectedItem.getName())).transferTo(OutputStream.nullOutputStream());
        }catch(IOException ex) {
            throw new LaunchException(ex);
        }

        // Skipped where no POSIX permissions are available. A null executable flag counts as
        // false, so such a file loses owner-execute if it has it.
        repositoryItem.getPosix().ifPresent(permissions -> {
            boolean shouldHave = Boolean.TRUE.equals(expectedItem.getExecutable());
            boolean doesHave = permissions.contains(PosixFilePermission.OWNER_EXECUTE);
            if (shouldHave != doesHave) {
                if (shouldHave) {
                    permissions.add(PosixFilePermission.OWNER_EXECUTE);
                }
                else {
                    permissions.remove(PosixFilePermission.OWNER_EXECUTE);
                }
                logger.info(String.format("updating permissions for %s to %s",
                        repositoryItem,
                        permissions));
                // Writes back only when the bit had to change, so a file that already matches
                // causes no write and no log line.
                repositoryItem.setPosix(permissions);
            }
        });
    }

    /**
     * Records every signed item under its full name path from the top, and recurses into children
     * whether or not the item itself is signed. For example, an unsigned bin with a signed child
     * java gives only the key [bin, java]. The path is copied so that sibling calls never share
     * one list.
     */
    private void buildItemMap(RuntimeItem runtimeItem, List<String> parentPath, Map<List<String>, RuntimeItem> itemMap){
        List<String> path=new ArrayList<>(parentPath);
        path.add(runtimeItem.getName());
        if (runtimeItem.getSignature()!=null) {
            // only items with a signature are verified
            itemMap.put(path, runtimeItem);
        }
        runtimeItem.getChildren().forEach(child -> buildItemMap(child, path, itemMap));
    }


    /**
     * Does for disk contents what buildItemMap does for expected items: visible directories are
     * only recursed into, and anything else is recorded as a leaf under its name path.
     */
    private void buildRepositoryItemMap(RepositoryItem repositoryItem, List<String> parentPath, Map<List<String>, RepositoryItem> result){
        List<String> path=new ArrayList<>(parentPath);
        path.add(repositoryItem.getName());
        if (repositoryItem.isVisibleDirectory()){
            repositoryItem
                    .asRepository()
                    .list()
                    .forEach(childItem -> buildRepositoryItemMap(childItem,path,result));
        }else{
            result.put(path, repositoryItem);
        }
    }

    /**
     * Both sides are flattened into maps keyed by name path. The key sets must match exactly
     * before any file content is read, and then each signed file is verified.
     */
    private void verifyRuntime(RepositoryItem runtimeRepositoryItem, List<RuntimeItem> runtimeItems) {

        // Both TreeMaps use compare, so key-set equality and the set differences below compare
        // paths element by element.
        Map<List<String>, RuntimeItem> runtimeItemMap = new TreeMap<>(RootRepository::compare);
        Map<List<String>, RepositoryItem> repositoryItemMap = new TreeMap<>(RootRepository::compare);
        var t0 = System.currentTimeMillis();
        // A missing runtime directory gives an empty stream, so every expected item then counts as
        // missing.
        Optional.of(runtimeRepositoryItem)
                .map(RepositoryItem::asRepositoryIfExists)
                .map(Repository::list)
                .orElseGet(Stream::empty)
                .forEach(repositoryItem -> buildRepositoryItemMap(repositoryItem, Collections.emptyList(), repositoryItemMap));
        runtimeItems.forEach(runtimeItem -> buildItemMap(runtimeItem, Collections.emptyList(), runtimeItemMap));
        // Only signed items are expected, so any file on disk without a signed counterpart is
        // reported as unaccounted. Extra files are checked before missing ones, so when both occur
        // only the extra ones are logged and raised.
        if (!runtimeItemMap.keySet().equals(repositoryItemMap.keySet())){
            Set<List<String>> unaccountedOnDisk=new TreeSet<>(RootRepository::compare);
            unaccountedOnDisk.addAll(repositoryItemMap.keySet());
            unaccountedOnDisk.removeAll(runtimeItemMap.keySet());
            if (!unaccountedOnDisk.isEmpty()){
                unaccountedOnDisk.forEach(unaccounted->logger.warn(String.format("unaccounted runtime items on disk: %s", unaccounted)));
                throw new SuspiciousFileException(String.format("unaccounted runtime items on disk detected"));
            }
            Set<List<String>> missingOnDisk=new TreeSet<>(RootRepository::compare);
            missingOnDisk.addAll(runtimeItemMap.keySet());
            missingOnDisk.removeAll(repositoryItemMap.keySet());
            if (!missingOnDisk.isEmpty()){
                missingOnDisk.forEach(missing->logger.warn(String.format("runtime items missing: %s", missing)));
                throw new SuspiciousFileException(String.format("missing runtime items detected"));
            }

            throw new VerificationException("runtime items not matching");
        }
        // Entries are verified on a parallel stream, and each call works on its own file; an
        // exception from any file propagates out of verifyRuntime.
        runtimeItemMap.entrySet().stream().parallel().forEach(e -> {
            RuntimeItem runtimeItem = e.getValue();
            RepositoryItem repositoryItem = repositoryItemMap.get(e.getKey());
            verifyItem(repositoryItem, runtimeItem);
        });
        var dt=System.currentTimeMillis()-t0;
        logger.info(String.format("verified on-disk runtime %s in %d ms",runtimeRepositoryItem,dt));
    }

    /**
     * Orders paths by length first and only then element by element in natural String order. So
     * [z] sorts before [a, b], and [bin, jar] before [bin, java] because 'r' precedes 'v'. Two
     * nulls compare equal; a null against a string throws NullPointerException.
     */
    public static int compare(List<String> list1, List<String> list2) {
        int rLen=Integer.compare(list1.size(), list2.size());
        if (rLen != 0) {
            return rLen;
        }
        Iterator<String> iterator1 = list1.iterator();
        Iterator<String> iterator2 = list2.iterator();

        // Returning early on unequal sizes keeps both iterators in step, so the second never runs
        // out first.
        while (iterator1.hasNext()) {

            String item1 = iterator1.next();
            String item2 = iterator2.next();

            int rS = Objects.compare(item1, item2, Comparator.naturalOrder());
            if (rS != 0) {
                return rS;
            }
        }

        return 0;
    }

}
