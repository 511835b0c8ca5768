/*
 * Points an SVN remote at a new URL and reconciles its repository UUID. execute does nothing until
 * setNewUrl is called. It then reads the stored UUID and the one at the new URL, and rewrites the
 * remote entry with the new URL, keeping the old URL and old UUID only where they differ. Finally
 * it saves the layout, sets or compacts the session UUID, rebases the layout when the URL changed,
 * and reopens the repository.
 */
package app.repo.ops;

import app.soldevel.BranchEntry;
import app.soldevel.CommitInfo;
import app.soldevel.RemoteConfigs;
import app.soldevel.RepoContext;
import app.errors.RepoException;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class UpdateRepoUuid extends AbstractOperation
{

    private final EntryKind svnRoot;
    private SvnUrl newUrl;


    public UpdateRepoUuid(RepoContext context, EntryKind svnRoot)
    {
        super(context);
        this.svnRoot = svnRoot;
    }

    @Override
    protected void execute(ProgressMonitor monitor) throws RepoException
    {
        if (newUrl == null)
        {
            return;
        }

        RemoteConfigs remoteConfig = repo.getSvnLayout();
        BranchEntry remote = remoteConfig.getRequiredRemote(svnRoot);
        CommitInfo session = repo.openRemote(remote);
        // The layout needs rebasing only when the session's current url differs from the new one.
        boolean rebaseLayout = !session.getUrl().equals(newUrl);

        String localUuid = getRootUuid(session);
        SvnUrl oldUrl = remote.getEffectiveUrl();
        String newUuid = fetchUuid(session);
        // The old url is kept only when it differs from the new one.
        SvnUrl oldConfigUrl = oldUrl.equals(newUrl) ? null : oldUrl;
        // The old UUID is kept when the new one could not be read or differs; equal UUIDs store
        // null.
        String newConfigUuid = newUuid != null && newUuid.equals(localUuid) ? null : localUuid;
        remoteConfig.addRemote(new BranchEntry(remote.getRemoteName(), newUrl, remote.getBranchConfig(), oldConfigUrl, newConfigUuid, remote.isHidden()));
        remoteConfig.save(repo, repo.getSvnConfig(), repo.getSvnState());
        // When the UUID at the new url could not be read, the config is compacted instead of being
        // given a new UUID.
        if (newUuid == null)
        {
            session.compactConfig();
        }
        else
        {
            session.setUuid(newUuid);
        }

        if (rebaseLayout)
        {
            session.rebaseConfig();
        }

        repo.reopen();
    }

    @Override
    protected void prepare()
    {
    }

    public void setNewUrl(SvnUrl newUrl)
    {
        this.newUrl = newUrl;
    }

    public SvnUrl getCurrentUrl() throws RepoException
    {
        return repo.getSvnLayout().getRequiredRemote(svnRoot).getUrlHead();
    }

    /**
     * Any SVN error yields null, and the session is closed in every case.
     */
    private String fetchUuid(CommitInfo session)
    {
        SVNRepository svnRepo = session.openRepository(newUrl, false);
        String newUuid;
        try
        {
            newUuid = svnRepo.getRepositoryUUID(true);
        }
        catch (SVNException e)
        {
            newUuid = null;
        }
        finally
        {
            svnRepo.closeSession();
        }

        return newUuid;
    }

    /**
     * A failure to read the stored UUID yields null.
     */
    private String getRootUuid(CommitInfo session)
    {
        try
        {
            return session.getUuid();
        }
        catch (RepoException e)
        {
            return null;
        }
    }
}
