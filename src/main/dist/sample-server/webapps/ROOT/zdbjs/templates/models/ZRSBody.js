var ZRSBody = { edition: 'zrop' };
