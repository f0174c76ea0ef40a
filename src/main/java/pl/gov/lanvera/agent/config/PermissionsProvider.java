/*
 * Builds one ALLOW ACL entry for the Windows group whose SID marks "Everyone". The group is found
 * with JNA's Advapi32Util among the current user's groups and then resolved to a GroupPrincipal
 * through the default file system. getAclEntry returns the bare entry, which InstallatorConfig
 * adds to an existing folder. getFileAttributes wraps the entry as an initial attribute for file
 * or directory creation. Lookup IO failures are rethrown as EidRuntimeException.
 */
package pl.gov.lanvera.agent.config;

import com.sun.jna.platform.win32.Advapi32Util;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

class PermissionsProvider {

    private static final String WINDOWS_USER_GROUP_EVERYONE_SID = "S-1-1-0";

    FileAttribute<List<AclEntry>> getFileAttributes() {
        // The principal is looked up each time value() is called, not when getFileAttributes is
        // called.
        return new FileAttribute<List<AclEntry>>() {
            @Override
            public List<AclEntry> value() {
                GroupPrincipal userPrincipal = getGroupPrincipal();
                AclEntry entry = buildAclEntry(userPrincipal);
                List<AclEntry> aclEntryList = new ArrayList<>();
                aclEntryList.add(entry);
                return aclEntryList;
            }

            @Override
            public String name() {
                // "acl:acl" names the acl attribute of the ACL view, which is how NIO creation
                // methods recognize an initial ACL.
                return "acl:acl";
            }
        };
    }

    AclEntry getAclEntry() {
        GroupPrincipal userPrincipal = getGroupPrincipal();
        return buildAclEntry(userPrincipal);
    }

    /**
     * Resolves the (possibly localized) name of the "Everyone" group by its well-known SID.
     */
    private String getUserGroupName() {
        // Only groups in the current user's token are searched, and null is returned when none has
        // the SID.
        Advapi32Util.Account[] currentUserGroups = Advapi32Util.getCurrentUserGroups();
        for (Advapi32Util.Account currentUserGroup : currentUserGroups) {
            if (WINDOWS_USER_GROUP_EVERYONE_SID.equals(currentUserGroup.sidString)) {
                return currentUserGroup.name;
            }
        }
        return null;
    }

    private GroupPrincipal getGroupPrincipal() {
        try {
            FileSystem fileSystem = FileSystems.getDefault();
            UserPrincipalLookupService userPrincipalLookupService = fileSystem.getUserPrincipalLookupService();
            String userGroupName = this.getUserGroupName();
            // A name that cannot be resolved raises UserPrincipalNotFoundException, an
            // IOException, which is wrapped below.
            return userPrincipalLookupService.lookupPrincipalByGroupName(userGroupName);
        } catch (IOException e) {
            throw new EidRuntimeException(new Eid("20170803:155843"), e);
        }
    }

    /**
     * The group may only create entries in the folder itself, as in a shared temp folder: the entry
     * is not inherited, so the files and folders that users create there are not opened to it.
     */
    private AclEntry buildAclEntry(GroupPrincipal userPrincipal) {
        Set<AclEntryFlag> flags = EnumSet.noneOf(AclEntryFlag.class);
        Set<AclEntryPermission> permissions = getCreateEntriesPermissions();
        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setFlags(flags);
        builder.setPermissions(permissions);
        builder.setPrincipal(userPrincipal);
        builder.setType(AclEntryType.ALLOW);
        return builder.build();
    }

    private Set<AclEntryPermission> getCreateEntriesPermissions() {
        // READ_DATA and LIST_DIRECTORY are left out, so the group can create entries and traverse
        // the folder, via EXECUTE on a directory, but cannot list what it contains.
        return EnumSet.of(AclEntryPermission.ADD_FILE, AclEntryPermission.ADD_SUBDIRECTORY,
                AclEntryPermission.EXECUTE, AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.SYNCHRONIZE);
    }
}
