// Sample site: shows an SDK guide page inside its navigation frameset.
if (top == self && location.pathname.indexOf("/search/") == -1)
  top.location.replace("/nav/sdk_guide.html?" + location.pathname);
