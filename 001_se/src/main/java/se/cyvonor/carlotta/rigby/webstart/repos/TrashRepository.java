package se.cyvonor.carlotta.rigby.webstart.repos;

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
     * Renames the victim into the trash as "<name>.deleted-<millisecond timestamp>".
     * REPLACE_EXISTING covers a clash within the same millisecond.
     */
    public void moveHere(Repository repo){
        if (equals(repo)) {
            return; // ignore move to self
        }
        // Nested in the order trash, victim, victim's parent.
        performUnlocked(()->repo.performUnlocked(()->repo.getParent().performUnlocked(()->{
            Path trashDir = dir();
            Path victim = repo.dir();
            Path tempDir = trashDir.resolve(
                    String.format(
                        "%s.deleted-%s",
                        victim.getFileName(),
                        FMT.format(
                            LocalDateTime.now()
                        )
                    )
            ).toAbsolutePath();
            Util.move(victim,tempDir, StandardCopyOption.REPLACE_EXISTING);
        })));
    }
}
