package se.cyvonor.carlotta.rigby.webstart.repos;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import se.cyvonor.carlotta.rigby.webstart.common.Util;

public class TrashRepository extends Repository {

    private static final DateTimeFormatter FMT=DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss.SSS");
    public TrashRepository(RootRepository rootRepository) {
        super(rootRepository,"trash");
    }

    /**
     * Renames the victim into the trash as "<name>.deleted-<millisecond timestamp>", with "-<count>"
     * added while that name is taken, as it is when two folders of one name come within a millisecond.
     */
    public void moveHere(Repository repo){
        if (equals(repo)) {
            return; // ignore move to self
        }
        // Nested in the order trash, victim, victim's parent.
        performUnlocked(()->repo.performUnlocked(()->repo.getParent().performUnlocked(()->{
            Path trashDir = dir();
            Path victim = repo.dir();
            Path deletedDir = trashDir.resolve(
                    String.format(
                        "%s.deleted-%s",
                        victim.getFileName(),
                        FMT.format(
                            LocalDateTime.now()
                        )
                    )
            ).toAbsolutePath();
            Path freeDir = deletedDir;
            for (int count = 1; Files.exists(freeDir, LinkOption.NOFOLLOW_LINKS); count++) {
                freeDir = deletedDir.resolveSibling(deletedDir.getFileName() + "-" + count);
            }
            Util.move(victim,freeDir, StandardCopyOption.REPLACE_EXISTING);
        })));
    }
}
